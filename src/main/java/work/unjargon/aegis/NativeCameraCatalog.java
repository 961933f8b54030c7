/*
 * Reads the device's camera characteristics through camera2 and turns them into JSON. inventory
 * lists each camera id as a logical entry built by describe, and nests an entry for each of its
 * physical lenses on API 28 and later. describe derives the zoom range, focal lengths, full-frame
 * equivalent focal lengths, a lens-kind label, the largest JPEG size and the active sensor size.
 * capabilities runs inventory and folds the per-camera entries into one summary.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCameraCatalog {
    // Diagonal of a 36 x 24 mm full-frame sensor.
    private static final double FULL_FRAME_DIAGONAL_MM = 43.2666153;

    private NativeCameraCatalog() {}

    /**
     * Flags are OR-ed across the logical cameras, so one camera with hybrid zoom makes the summary
     * true. Lens kinds are de-duplicated in first-seen order and can include "unknown". If a put
     * throws, the partly filled object is still returned.
     */
    static JSONObject capabilities(final Context context) {
        final JSONObject out = new JSONObject();
        final JSONArray cameras = inventory(context);
        final Set<String> lensKinds = new LinkedHashSet<>();
        boolean logicalMulti = false;
        boolean hybrid = false;
        for (int i = 0; i < cameras.length(); i++) {
            final JSONObject item = cameras.optJSONObject(i);
            if (item == null) continue;
            logicalMulti |= item.optBoolean("logicalMultiCamera");
            hybrid |= item.optBoolean("hybridZoom");
            final JSONArray kinds = item.optJSONArray("lensKinds");
            if (kinds != null) {
                for (int j = 0; j < kinds.length(); j++) {
                    final String value = kinds.optString(j);
                    if (!value.isEmpty()) lensKinds.add(value);
                }
            }
        }
        try {
            out.put("available", cameras.length() > 0);
            out.put("cameraCount", cameras.length());
            out.put("logicalMultiCamera", logicalMulti);
            out.put("hybridZoom", hybrid);
            out.put("lensKinds", new JSONArray(lensKinds));
            out.put("authority", "camera2");
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Returns an empty array when there is no camera service. Any exception in the outer loop ends
     * enumeration and returns only the cameras gathered so far.
     */
    static JSONArray inventory(final Context context) {
        final JSONArray out = new JSONArray();
        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return out;
        try {
            for (final String id : manager.getCameraIdList()) {
                // A top-level id is its own logicalId.
                final JSONObject logical = describe(manager, id, id, false);
                final CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                // Below API 28 there is no physical-id query, so the nested arrays stay empty.
                final Set<String> physical = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    chars.getPhysicalCameraIds() :
                    Collections.emptySet();
                final JSONArray physicalLenses = new JSONArray();
                final JSONArray physicalIds = new JSONArray();
                for (final String physicalId : physical) {
                    // The id is recorded before describing it, so a lens whose describe throws
                    // still appears in physicalIds but not in physicalLenses.
                    physicalIds.put(physicalId);
                    try {
                        physicalLenses.put(describe(manager, physicalId, id, true));
                    } catch (Exception ignored) {}
                }
                logical.put("physicalIds", physicalIds);
                logical.put("physicalLenses", physicalLenses);
                out.put(logical);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * The id argument picks the characteristics that are read. logicalId and physical are only
     * copied into the output so a lens can be tied back to its parent camera.
     */
    private static JSONObject describe(
        final CameraManager manager,
        final String id,
        final String logicalId,
        final boolean physical
    ) throws Exception {
        final CameraCharacteristics chars = manager.getCameraCharacteristics(id);
        final JSONObject out = new JSONObject();
        final Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
        final Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        final float maxDigital = number(chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM), 1f);
        // Before API 30 the range runs from 1 to the maximum digital zoom, never below 1.
        float minZoom = 1f;
        float maxZoom = Math.max(1f, maxDigital);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Range<Float> range =
                chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            // The zoom-ratio range replaces the digital-zoom fallback. The lower bound is kept at
            // or above 0.05 and the upper bound at or above the lower.
            if (range != null) {
                minZoom = Math.max(0.05f, range.getLower());
                maxZoom = Math.max(minZoom, range.getUpper());
            }
        }
        final boolean logicalMulti =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasCapability(
                chars,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
            );
        final JSONArray focal = decimalArray(
            chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        );
        final JSONArray equivalent = equivalentFocalLengths(chars);
        final Set<String> lensKinds = lensKinds(equivalent);
        final Size largest = largest(
            chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) == null ?
                null :
                chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.JPEG)
        );
        final Rect active = chars.get(
            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
        );
        out.put("id", id);
        out.put("logicalId", logicalId);
        out.put("physical", physical);
        out.put("facing", facingName(facing));
        out.put("sensorOrientation", orientation == null ? JSONObject.NULL : orientation);
        out.put("logicalMultiCamera", logicalMulti);
        out.put("minimumZoom", minZoom);
        out.put("maximumZoom", maxZoom);
        // Only a logical multi-camera whose range straddles 1x counts. The 0.99 and 1.01 limits
        // allow for float rounding near 1. For example, a range of 0.6 to 10 gives true, while a
        // range of 1 to 10 gives false.
        out.put("hybridZoom", !physical && logicalMulti && minZoom < 0.99f && maxZoom > 1.01f);
        out.put("focalLengthsMm", focal);
        out.put("equivalentFocalLengths35mm", equivalent);
        out.put("lensKinds", new JSONArray(lensKinds));
        if (largest != null) {
            out.put("largestJpeg", new JSONObject()
                .put("width", largest.getWidth())
                .put("height", largest.getHeight()));
        }
        if (active != null) {
            out.put("activeArray", new JSONObject()
                .put("width", active.width())
                .put("height", active.height()));
        }
        return out;
    }

    /**
     * Linear scan of the capability list; a missing list means the camera has no capabilities.
     */
    private static boolean hasCapability(
        final CameraCharacteristics chars,
        final int capability
    ) {
        final int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities == null) return false;
        for (final int value : capabilities) if (value == capability) return true;
        return false;
    }

    /**
     * NaN and infinite entries are dropped, so the array can be shorter than the input.
     */
    private static JSONArray decimalArray(final float[] values) throws Exception {
        final JSONArray out = new JSONArray();
        if (values == null) return out;
        for (final float value : values) if (Float.isFinite(value)) out.put(value);
        return out;
    }

    /**
     * Equivalent focal length is the focal length times the full-frame diagonal over the sensor
     * diagonal, rounded to one decimal. For example, a 6.4 x 4.8 mm sensor has an 8.0 mm diagonal,
     * so 4.25 mm becomes 22.985 and is stored as 23.0.
     */
    private static JSONArray equivalentFocalLengths(
        final CameraCharacteristics chars
    ) throws Exception {
        final JSONArray out = new JSONArray();
        final float[] focal =
            chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        final SizeF physical =
            chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (focal == null || physical == null) return out;
        final double sensorDiagonal =
            Math.hypot(physical.getWidth(), physical.getHeight());
        // A zero or non-finite diagonal would give infinite or NaN results, so nothing is
        // returned.
        if (!Double.isFinite(sensorDiagonal) || sensorDiagonal <= 0) return out;
        for (final float value : focal) {
            final double equivalent =
                value * FULL_FRAME_DIAGONAL_MM / sensorDiagonal;
            if (Double.isFinite(equivalent)) {
                out.put(Math.round(equivalent * 10.0) / 10.0);
            }
        }
        return out;
    }

    /**
     * Below 24 mm equivalent is ultrawide, 24 up to 45 is wide, and 45 or more is telephoto.
     * Several focal lengths can yield several kinds. When no finite value exists the set holds
     * only "unknown".
     */
    private static Set<String> lensKinds(final JSONArray equivalent) {
        final Set<String> out = new LinkedHashSet<>();
        for (int i = 0; i < equivalent.length(); i++) {
            final double value = equivalent.optDouble(i, Double.NaN);
            if (!Double.isFinite(value)) continue;
            if (value < 24) out.add("ultrawide");
            else if (value < 45) out.add("wide");
            else out.add("telephoto");
        }
        if (out.isEmpty()) out.add("unknown");
        return out;
    }

    /**
     * Chooses the size with the most pixels and keeps the first size on a tie. Areas are
     * multiplied as long so large sizes cannot overflow int.
     */
    private static Size largest(final Size[] sizes) {
        Size best = null;
        if (sizes == null) return null;
        for (final Size size : sizes) {
            if (best == null ||
                (long) size.getWidth() * size.getHeight() >
                    (long) best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Null, NaN and infinite values fall back.
     */
    private static float number(final Float value, final float fallback) {
        return value == null || !Float.isFinite(value) ? fallback : value;
    }

    /**
     * Maps front to "user" and back to "environment". Null and every other facing value, external
     * cameras included, map to "external".
     */
    private static String facingName(final Integer facing) {
        if (facing == null) return "external";
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) return "user";
        if (facing == CameraCharacteristics.LENS_FACING_BACK) return "environment";
        return "external";
    }
}
