/*
 * Bundles a Camera2ZoomCapturer with its SurfaceTextureHelper, VideoSource and VideoTrack, all
 * built in the constructor, which also connects the capturer to the source's observer. Capture
 * begins only through start. The requested format is kept so a restart after suspension or a
 * format change reuses it. stats merges requested, configured and measured values, and dispose
 * frees everything once.
 */
package work.unjargon.aegis;

import android.content.Context;

import org.json.JSONObject;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

final class NativeCameraCapture {
    private final Camera2ZoomCapturer capturer;
    private final SurfaceTextureHelper textureHelper;
    private final VideoSource source;
    private final VideoTrack track;
    private final JSONObject capabilities;
    private final String cameraId;
    private int captureWidth;
    private int captureHeight;
    private int captureFps;
    /**
     * closed and suspended gate start, so a suspended or disposed capture never reopens the
     * camera.
     */
    private boolean suspended, closed;

    NativeCameraCapture(
            Context context,
            NativeRtcEngine engine,
            String ownerId,
            String cameraId,
            float minimumZoom,
            float maximumZoom,
            int width,
            int height,
            int fps,
            Camera2ZoomCapturer.ErrorListener errors) {
        captureWidth = width;
        captureHeight = height;
        captureFps = fps;
        this.cameraId = cameraId;
        // Capabilities are read once at construction and cached for describe.
        capabilities = Camera2ZoomCapturer.capabilities(context, cameraId);
        capturer = new Camera2ZoomCapturer(cameraId, minimumZoom, maximumZoom, errors);
        textureHelper = SurfaceTextureHelper.create("AegisCamera2", engine.eglContext());
        source = engine.peerConnectionFactory().createVideoSource(false);
        capturer.initialize(textureHelper, context.getApplicationContext(), source.getCapturerObserver());
        // The track id embeds the owner token, which is how NativeCallMedia links capture errors
        // to tracks.
        track = engine.peerConnectionFactory().createVideoTrack("aegis-camera2-" + ownerId, source);
        track.setEnabled(true);
    }

    VideoTrack track() { return track; }
    VideoSource source() { return source; }
    JSONObject capabilities() { return capabilities; }
    String deviceId() { return "native-camera2:" + cameraId; }

    /**
     * Does nothing while suspended, so a camera created under screen lock stays closed until
     * setSuspended(false).
     */
    void start() {
        if (!closed && !suspended) capturer.startCapture(captureWidth, captureHeight, captureFps);
    }

    /**
     * Repeated values and calls after dispose are ignored. For example, true stops capture, and a
     * later false restarts it at the stored width, height and fps.
     */
    void setSuspended(boolean value) {
        if (closed || suspended == value) return;
        suspended = value;
        if (value) stopCapture();
        else start();
    }

    void setDeviceRotation(int rotation) { capturer.setDeviceRotation(rotation); }

    void setZoom(float value) { capturer.setZoom(value); }

    float zoom() { return capturer.zoom(); }

    /**
     * The new values are stored first so a later restart after suspension uses them too.
     */
    void changeFormat(int width, int height, int fps) {
        captureWidth = width;
        captureHeight = height;
        captureFps = fps;
        capturer.changeCaptureFormat(width, height, fps);
    }

    /**
     * Configured fields appear only once the capturer has chosen a format. Any exception stops
     * filling, and the fields put so far are returned.
     */
    JSONObject stats() {
        JSONObject value = new JSONObject();
        try {
            value.put("deviceRotation", capturer.deviceRotation());
            value.put("requestedWidth", captureWidth);
            value.put("requestedHeight", captureHeight);
            value.put("requestedFps", captureFps);
            Camera2ZoomCapturer.CaptureFormat format = capturer.captureFormat();
            if (format != null) {
                value.put("configuredWidth", format.width);
                value.put("configuredHeight", format.height);
                value.put("configuredFpsLower", format.fpsLower);
                value.put("configuredFpsUpper", format.fpsUpper);
                value.put(
                        "captureSessionMode",
                        format.highSpeed ? "constrained-high-speed" : "regular");
                value.put("appliedWidth", format.requestedWidth);
                value.put("appliedHeight", format.requestedHeight);
                value.put("appliedFps", format.requestedFps);
                value.put("deliveredWidth", format.deliveredWidth);
                value.put("deliveredHeight", format.deliveredHeight);
            }
            value.put("capturedFrames", capturer.capturedFrames());
            value.put("measuredFps", capturer.measuredFps());
        } catch (Exception ignored) {}
        return value;
    }

    void stopCapture() {
        // Errors are swallowed so suspension and dispose always continue.
        try { capturer.stopCapture(); } catch (Exception ignored) {}
    }

    void dispose() {
        // Dispose is idempotent. Capture stops first, so no late frame reaches a disposed source;
        // the track goes before its source, and each step runs even if an earlier one throws.
        if (closed) return;
        closed = true;
        stopCapture();
        try { track.dispose(); } catch (Exception ignored) {}
        try { source.dispose(); } catch (Exception ignored) {}
        try { capturer.dispose(); } catch (Exception ignored) {}
        try { textureHelper.dispose(); } catch (Exception ignored) {}
    }
}
