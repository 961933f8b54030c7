/*
 * Holds at most one session together with its owner string, plus a future tracking teardown of the
 * last released session. acquire() hands the existing session back to its owner, or creates a new
 * one only after the previous retirement has finished. release() clears the session and starts the
 * close function. shutdown() also makes every later acquire throw.
 */
package work.unjargon.aegis;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

/** Single active object owner with retirement of each released resource set. */
final class NativeSessionOwner<T> {
    private final Function<T, CompletableFuture<Void>> close;
    private String owner = "";
    private T session;
    private CompletableFuture<Void> retirement;
    private boolean stopped;

    NativeSessionOwner(Function<T, CompletableFuture<Void>> close) {
        this.close = close;
        retirement = CompletableFuture.completedFuture(null);
    }

    synchronized T acquire(String requestedOwner, Supplier<T> creator) {
        if (stopped) throw new IllegalStateException("native-service-retired");
        if (requestedOwner == null || requestedOwner.isEmpty())
            throw new IllegalArgumentException("native-session-owner");
        if (session != null) {
            if (!owner.equals(requestedOwner)) throw new IllegalStateException("native-session-already-owned");
            return session;
        }
        // A new session is refused while the previous one is still closing. If that close failed,
        // join() rethrows it as a CompletionException, and acquire keeps failing until retirement
        // is replaced.
        if (!retirement.isDone()) throw new IllegalStateException("native-session-retiring");
        retirement.join();
        T created = creator.get();
        if (created == null) throw new IllegalStateException("native-session-missing");
        owner = requestedOwner; session = created;
        return created;
    }

    synchronized CompletableFuture<Void> release(T expected) {
        // Releasing a stale or null reference changes nothing and returns the current retirement.
        if (session == null || session != expected) return retirement;
        T retiring = session; session = null; owner = "";
        try { retirement = close.apply(retiring); }
        catch (RuntimeException closeFailure) {
            retirement = new CompletableFuture<>();
            retirement.completeExceptionally(closeFailure);
        }
        return retirement;
    }

    synchronized CompletableFuture<Void> shutdown() {
        stopped = true;
        return release(session);
    }

    synchronized CompletableFuture<Void> retirement() { return retirement; }

    synchronized T current() { return session; }
}
