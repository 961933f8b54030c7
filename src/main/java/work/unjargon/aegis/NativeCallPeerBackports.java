package work.unjargon.aegis;

import java.util.Objects;
import java.util.Set;

public final class NativeCallPeerBackports {
    /**
     * Example: combineHash(1, null) is 31, because Objects.hashCode(null) is 0.
     */
    public static int combineHash(int accumulator, Object value) {
        return accumulator * 31 + Objects.hashCode(value);
    }

    /**
     * Names separated by ";" are matched to values by index, so values needs at least as many
     * entries. An empty string gives no fields. Example: names "x;y" and values {1, 2} give
     * "Point[x=1, y=2]".
     */
    public static String describe(Object[] values, Class<?> owner, String fieldNames) {
        String[] names = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(owner.getSimpleName()).append("[");
        for (int index = 0; index < names.length; index++) {
            builder.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

    /**
     * Set.of returns an immutable set and throws on null or duplicate arguments.
     */
    public static Set<Object> setOf(
            Object first,
            Object second,
            Object third,
            Object fourth,
            Object fifth,
            Object sixth,
            Object seventh,
            Object eighth,
            Object ninth) {
        return Set.of(first, second, third, fourth, fifth,
                sixth, seventh, eighth, ninth);
    }
}
