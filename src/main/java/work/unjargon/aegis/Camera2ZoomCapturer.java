/*
 * Feeds frames from an Android Camera2 device into WebRTC through a SurfaceTextureHelper, with a
 * zoom ratio and optional constrained high-speed sessions. startCapture posts open to the helper's
 * handler. open opens the device, onOpened calls configure, and configure builds a record request
 * and a session whose repeating request streams into the helper's texture. forwardFrame then
 * transforms, crops and scales each frame before passing it to the observer. The captureGeneration
 * and deviceGeneration counters let late callbacks from a closed or replaced session or device
 * discard themselves. changeCaptureFormat rebuilds only the session, and a failed high-speed
 * session falls back to a regular one.
 */
package work.unjargon.aegis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

final class Camera2ZoomCapturer implements VideoCapturer {
    /**
     * Receives short reason codes such as "camera-permission", "camera-open" or "camera-device-"
     * followed by the Camera2 error number.
     */
    interface ErrorListener { void onError(String reason); }

    /**
     * Snapshot of one configuration: the size and rate the caller asked for, the camera output
     * size and AE range chosen for it, and the buffer size actually delivered after cropping.
     */
    static final class CaptureFormat {
        final int requestedWidth;
        final int requestedHeight;
        final int requestedFps;
        final int width;
        final int height;
        final int fpsLower;
        final int fpsUpper;
        final int deliveredWidth;
        final int deliveredHeight;
        final boolean highSpeed;

        CaptureFormat(Camera2ZoomCapturer capturer) {
            requestedWidth = capturer.appliedWidth;
            requestedHeight = capturer.appliedHeight;
            requestedFps = capturer.appliedFps;
            width = capturer.configuredWidth;
            height = capturer.configuredHeight;
            fpsLower = capturer.configuredFpsLower;
            fpsUpper = capturer.configuredFpsUpper;
            deliveredWidth = capturer.deliveredWidth;
            deliveredHeight = capturer.deliveredHeight;
            // True when the snapshot was taken while a constrained high-speed session was
            // selected.
            highSpeed = capturer.highSpeedMode != null;
        }
    }

    private final String cameraId;
    private final float minimumZoom;
    private final float maximumZoom;
    private final ErrorListener errorListener;

    private Context context;
    private CapturerObserver observer;
    private SurfaceTextureHelper textureHelper;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private CameraCharacteristics characteristics;
    private Surface surface;
    private boolean started;
    private volatile boolean disposed;
    /**
     * Raised for each new session attempt and on close; session callbacks holding an older value
     * ignore themselves.
     */
    private int captureGeneration;
    /**
     * Raised for each openCamera call and on close, so device callbacks from an earlier open close
     * the camera without touching current state.
     */
    private int deviceGeneration;
    private float zoom = 1f;
    /**
     * Six values passed to cropAndScale in order: crop x, crop y, crop width, crop height, scaled
     * width, scaled height.
     */
    private int[] outputCrop;
    /**
     * Null for a regular session, otherwise {width, height, fpsLower, fpsUpper} of the chosen
     * high-speed pair.
     */
    private int[] highSpeedMode;
    private int appliedWidth;
    private int appliedHeight;
    private int appliedFps;
    /**
     * Zero in the fps fields means no AE target range was set on the request.
     */
    private int configuredWidth;
    private int configuredHeight;
    private int configuredFpsLower;
    private int configuredFpsUpper;
    /**
     * Size of the last forwarded buffer; zero until the first frame after a (re)configuration.
     */
    private int deliveredWidth;
    private int deliveredHeight;
    /**
     * Volatile because it is written by callers while frames read it on the handler thread.
     */
    private volatile int deviceRotation;
    /**
     * Zero means no frame has arrived since the last telemetry reset.
     */
    private volatile long firstFrameNanos;
    private volatile long lastFrameNanos;
    private volatile long capturedFrames;
    private volatile CaptureFormat captureFormat;

    Camera2ZoomCapturer(String cameraId, float minimumZoom, float maximumZoom, ErrorListener errorListener) {
        this.cameraId = cameraId;
        // The minimum is at least 0.05 and the maximum never falls below it; for example (0, 0.5)
        // gives 0.05 to 0.5, and (2, 1) gives 2 to 2.
        this.minimumZoom = Math.max(0.05f, minimumZoom);
        this.maximumZoom = Math.max(this.minimumZoom, maximumZoom);
        this.errorListener = errorListener;
    }

    @Override
    public void initialize(SurfaceTextureHelper textureHelper, Context context, CapturerObserver observer) {
        this.textureHelper = textureHelper;
        this.context = context.getApplicationContext();
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int fps) {
        // Throws IllegalStateException before anything is posted if initialize was not called or
        // dispose already ran.
        requireReady();
        // Running open on the helper's handler puts camera calls, callbacks and frame delivery on
        // one thread.
        textureHelper.getHandler().post(() -> open(width, height, fps));
    }

    @SuppressLint("MissingPermission")
    private void open(int width, int height, int fps) {
        // Ignores a start that arrives after dispose or once a session is already running.
        if (disposed || started) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("camera-permission");
            return;
        }
        try {
            CameraManager manager = context.getSystemService(CameraManager.class);
            // A missing service is turned into an access exception so the catch below reports
            // "camera-open".
            if (manager == null) throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
            characteristics = manager.getCameraCharacteristics(cameraId);
            Integer cameraSensorRotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A missing orientation is treated as 0 degrees; only a front-facing lens is mirrored.
            int sensorRotation = cameraSensorRotation == null ? 0 : cameraSensorRotation;
            boolean mirrored = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
            Size outputSize;
            // A high-speed pair is used only when the requested fps exceeds every regular AE range
            // and the device lists constrained high-speed video; its size then replaces the
            // best-fit size.
            highSpeedMode = highSpeedMode(characteristics, width, height, fps);
            if (highSpeedMode == null) {
                outputSize = bestCaptureSize(characteristics, width, height);
            } else {
                outputSize = new Size(highSpeedMode[0], highSpeedMode[1]);
            }
            configuredWidth = outputSize.getWidth();
            configuredHeight = outputSize.getHeight();
            // The crop maps the camera output size to the requested size.
            outputCrop = CameraCapturePolicy.crop(configuredWidth, configuredHeight, width, height);
            appliedWidth = width;
            appliedHeight = height;
            appliedFps = fps;
            deliveredWidth = 0;
            deliveredHeight = 0;
            // Clearing the snapshot and counters makes the first frame of this configuration
            // rebuild CaptureFormat.
            resetFrameTelemetry();
            // The texture size is set before the Surface is created, so the camera writes buffers
            // at the configured output size.
            textureHelper.setTextureSize(outputSize.getWidth(), outputSize.getHeight());
            // The listener captures this camera's rotation and mirroring, so every frame of this
            // session uses the same values.
            textureHelper.startListening(frame -> forwardFrame(frame, sensorRotation, mirrored));
            SurfaceTexture texture = textureHelper.getSurfaceTexture();
            surface = new Surface(texture);
            // Both values are captured by the callbacks; a later close raises the counters, so a
            // camera that opens after stop is closed immediately.
            int generation = ++captureGeneration;
            int owner = ++deviceGeneration;
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) {
                    if (disposed || owner != deviceGeneration) { camera.close(); return; }
                    device = camera;
                    configure(fps, characteristics, generation);
                }
                @Override public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // Disconnects and errors from a superseded open only close that camera; only
                    // the current owner reports a failure.
                    if (owner == deviceGeneration) fail("camera-disconnected");
                }
                @Override public void onError(CameraDevice camera, int error) {
                    camera.close();
                    if (owner == deviceGeneration) fail("camera-device-" + error);
                }
            }, textureHelper.getHandler());
        } catch (Exception e) {
            // Releases anything already set up, such as the listener and surface, and raises the
            // generations so pending callbacks drop themselves.
            closeCamera();
            fail("camera-open");
        }
    }

    private void configure(int fps, CameraCharacteristics characteristics, int generation) {
        try {
            // Stops here if this attempt was superseded or the device is gone.
            if (disposed || generation != captureGeneration || device == null) return;
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(surface);
            request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            configuredFpsLower = 0;
            configuredFpsUpper = 0;
            // Regular sessions pick from the AE ranges; high-speed sessions use the fixed range of
            // the chosen pair.
            Range<Integer> frameRate = highSpeedMode == null
                ? bestFrameRate(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES), fps)
                : new Range<>(highSpeedMode[2], highSpeedMode[3]);
            if (frameRate != null) {
                configuredFpsLower = frameRate.getLower();
                configuredFpsUpper = frameRate.getUpper();
                request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, frameRate);
            }
            // Sets the current zoom before the first repeat, so the session starts at the last
            // value passed to setZoom.
            applyZoomToRequest();
            CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    // A session that finishes configuring after a reconfigure or close is closed
                    // without being used.
                    if (disposed || generation != captureGeneration) { configured.close(); return; }
                    session = configured;
                    try {
                        repeatRequest();
                        // started becomes true only once the repeating request is running; fail
                        // reads it to decide whether to report onCapturerStarted(false).
                        started = true;
                        observer.onCapturerStarted(true);
                    } catch (Exception e) {
                        failConfiguration(generation, "camera-repeat");
                    }
                }

                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    failConfiguration(generation, "camera-configure");
                }
            };
            // Constrained high-speed output needs its own session type, and repeatRequest then
            // sends a burst instead of a single request.
            if (highSpeedMode == null) device.createCaptureSession(
                Collections.singletonList(surface), callback, textureHelper.getHandler());
            else device.createConstrainedHighSpeedCaptureSession(
                Collections.singletonList(surface), callback, textureHelper.getHandler());
        } catch (Exception e) {
            failConfiguration(generation, "camera-configure");
        }
    }

    private void repeatRequest() throws CameraAccessException {
        // Constrained high-speed sessions take the burst list built by createHighSpeedRequestList
        // rather than a single repeating request.
        if (session instanceof CameraConstrainedHighSpeedCaptureSession) {
            ((CameraConstrainedHighSpeedCaptureSession) session).setRepeatingBurst(
                ((CameraConstrainedHighSpeedCaptureSession) session)
                    .createHighSpeedRequestList(request.build()),
                null, textureHelper.getHandler());
        } else {
            session.setRepeatingRequest(request.build(), null, textureHelper.getHandler());
        }
    }

    void setZoom(float value) {
        // Clamped and stored at once, so zoom() reflects it before the handler applies it; for
        // example, with limits 1 to 8, a value of 10 becomes 8.
        zoom = Math.max(minimumZoom, Math.min(maximumZoom, value));
        // Before initialize the value is only stored; configure applies it later.
        if (textureHelper == null) return;
        textureHelper.getHandler().post(() -> {
            // Without a session the stored value is picked up by the next configure.
            if (session == null || request == null) return;
            try {
                applyZoomToRequest();
                repeatRequest();
            } catch (Exception e) {
                fail("camera-zoom");
            }
        });
    }

    float zoom() { return zoom; }

    void setDeviceRotation(int rotation) { deviceRotation = rotation; }

    int deviceRotation() { return deviceRotation; }

    CaptureFormat captureFormat() { return captureFormat; }

    long capturedFrames() { return capturedFrames; }

    double measuredFps() {
        long span = lastFrameNanos - firstFrameNanos;
        // Rate from frame count over elapsed time: 31 frames across 1_000_000_000 ns gives 30 fps;
        // one frame or a zero span gives 0.
        return capturedFrames <= 1 || span <= 0 ? 0 : 1_000_000_000.0 * (capturedFrames - 1) / span;
    }

    private void forwardFrame(VideoFrame frame, int sensorRotation, boolean mirrored) {
        if (disposed || observer == null) return;
        long arrivalNanos = System.nanoTime();
        if (firstFrameNanos == 0) firstFrameNanos = arrivalNanos;
        lastFrameNanos = arrivalNanos;
        capturedFrames += 1;
        VideoFrame.Buffer source = frame.getBuffer();
        VideoFrame.Buffer buffer;
        // Texture buffers get a transform built around the centre point (0.5, 0.5): a horizontal
        // flip for a front lens and a rotation by the negative sensor angle. Other buffers are
        // retained, so the later release balances that retain.
        if (source instanceof VideoFrame.TextureBuffer) {
            Matrix matrix = new Matrix();
            matrix.preTranslate(0.5f, 0.5f);
            if (mirrored) matrix.preScale(-1f, 1f);
            matrix.preRotate(-sensorRotation);
            matrix.preTranslate(-0.5f, -0.5f);
            buffer = ((VideoFrame.TextureBuffer) source).applyTransformMatrix(
                matrix, source.getWidth(), source.getHeight());
        } else {
            source.retain();
            buffer = source;
        }
        int[] crop = outputCrop;
        // The crop is skipped when it is the identity. For a 1280x720 buffer, {0, 0, 1280, 720,
        // 1280, 720} passes the buffer through unchanged.
        if (crop[0] != 0 || crop[1] != 0 || crop[2] != buffer.getWidth() || crop[3] != buffer.getHeight()
            || crop[4] != buffer.getWidth() || crop[5] != buffer.getHeight()) {
            VideoFrame.Buffer cropped = buffer.cropAndScale(
                crop[0], crop[1], crop[2], crop[3], crop[4], crop[5]);
            // cropAndScale yields a separate buffer, so the intermediate one is released here.
            buffer.release();
            buffer = cropped;
        }
        deliveredWidth = buffer.getWidth();
        deliveredHeight = buffer.getHeight();
        // Built at the first frame of a configuration, when the delivered size is known.
        if (captureFormat == null) captureFormat = new CaptureFormat(this);
        // The frame rotation comes from the normalised sensor angle, the last device rotation and
        // mirroring; the camera timestamp is kept.
        VideoFrame adapted = new VideoFrame(buffer,
            VideoOrientationPolicy.frameRotation(sensorRotation(sensorRotation), deviceRotation, mirrored),
            frame.getTimestampNs());
        // adapted owns the buffer and is released after the observer returns, even if it throws.
        try { observer.onFrameCaptured(adapted); } finally { adapted.release(); }
    }

    private void applyZoomToRequest() {
        // CONTROL_ZOOM_RATIO exists from API level 30 (R); on earlier releases zoom is only
        // stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // A capturer that was never initialized has nothing to close.
        if (textureHelper == null) return;
        Handler handler = textureHelper.getHandler();
        // On the handler thread the close runs directly, because a posted task could not run until
        // this call returns.
        if (handler.getLooper().isCurrentThread()) closeCamera();
        else {
            CountDownLatch done = new CountDownLatch(1);
            handler.post(() -> {
                closeCamera();
                done.countDown();
            });
            // Waits at most two seconds; after a timeout it returns while the close is still
            // queued.
            done.await(2, TimeUnit.SECONDS);
        }
    }

    private void closeCamera() {
        // Raising both counters makes callbacks from a pending open or session discard their
        // result.
        captureGeneration += 1;
        deviceGeneration += 1;
        boolean wasStarted = started;
        started = false;
        try { if (session != null) session.close(); } catch (Exception ignored) { }
        try { if (device != null) device.close(); } catch (Exception ignored) { }
        // Frame listening stops before the surface is released.
        try { textureHelper.stopListening(); } catch (Exception ignored) { }
        try { if (surface != null) surface.release(); } catch (Exception ignored) { }
        session = null;
        device = null;
        request = null;
        surface = null;
        // onCapturerStopped is sent only if onCapturerStarted(true) had been sent.
        if (wasStarted && observer != null) observer.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {
        if (textureHelper == null || disposed) return;
        textureHelper.getHandler().post(() -> reconfigure(width, height, fps, true));
    }

    private void failConfiguration(int generation, String reason) {
        // Failures from a superseded session are ignored.
        if (disposed || generation != captureGeneration) return;
        // A failed high-speed session is retried once as a regular one at the same requested size
        // and rate; passing false keeps the retry from choosing high-speed again, so a second
        // failure reaches fail.
        if (highSpeedMode != null) {
            reconfigure(appliedWidth, appliedHeight, appliedFps, false);
            return;
        }
        fail(reason);
    }

    private void reconfigure(int width, int height, int fps, boolean allowHighSpeed) {
        // Needs an open device and its characteristics; a change that arrives before onOpened is
        // dropped.
        if (disposed || characteristics == null || device == null) return;
        highSpeedMode = allowHighSpeed ? highSpeedMode(characteristics, width, height, fps) : null;
        Size outputSize = highSpeedMode == null
            ? bestCaptureSize(characteristics, width, height)
            : new Size(highSpeedMode[0], highSpeedMode[1]);
        configuredWidth = outputSize.getWidth();
        configuredHeight = outputSize.getHeight();
        outputCrop = CameraCapturePolicy.crop(configuredWidth, configuredHeight, width, height);
        appliedWidth = width;
        appliedHeight = height;
        appliedFps = fps;
        deliveredWidth = 0;
        deliveredHeight = 0;
        resetFrameTelemetry();

        // Invalidate callbacks still queued for the previous session.
        int generation = ++captureGeneration;

        // The camera device stays open; only the session and its output surface are replaced.
        boolean wasStarted = started;
        started = false;
        try { if (session != null) session.close(); } catch (Exception ignored) { }
        try { textureHelper.stopListening(); } catch (Exception ignored) { }
        try { if (surface != null) surface.release(); } catch (Exception ignored) { }
        session = null;
        request = null;
        surface = null;
        if (wasStarted && observer != null) observer.onCapturerStopped();

        // The new texture size must be set before the new Surface is created.
        textureHelper.setTextureSize(outputSize.getWidth(), outputSize.getHeight());
        Integer sensorRotationValue = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        int sensorRotation = sensorRotationValue == null ? 0 : sensorRotationValue;
        boolean mirrored = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
        // Rotation and mirroring are read again from the characteristics for the new listener.
        textureHelper.startListening(frame -> forwardFrame(frame, sensorRotation, mirrored));
        surface = new Surface(textureHelper.getSurfaceTexture());
        // Reuses the open device; the new session's callbacks carry the new generation.
        configure(fps, characteristics, generation);
    }

    @Override
    public boolean isScreencast() { return false; }

    @Override
    public void dispose() {
        // Set first, so queued open, configure and frame callbacks return early.
        disposed = true;
        // Closes on the handler thread, where the camera and session state lives.
        try { stopCapture(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private void requireReady() {
        if (disposed || textureHelper == null || observer == null || context == null) {
            throw new IllegalStateException("camera-capturer");
        }
    }

    private void fail(String reason) {
        // Start failure is reported only before a session is running; later errors reach only the
        // listener.
        if (observer != null && !started) observer.onCapturerStarted(false);
        if (errorListener != null) errorListener.onError(reason);
    }

    private void resetFrameTelemetry() {
        captureFormat = null;
        capturedFrames = 0;
        firstFrameNanos = 0;
        lastFrameNanos = 0;
    }

    private static int sensorRotation(int value) {
        // Normalises into 0 to 359; for example, -90 becomes 270 and 450 becomes 90.
        int rotation = value % 360;
        return rotation < 0 ? rotation + 360 : rotation;
    }

    private static int even(int value) {
        // At least 2, rounded down to even: 7 gives 6, 1 gives 2.
        int positive = Math.max(2, value);
        return positive - (positive & 1);
    }

    private static Range<Integer> bestFrameRate(Range<Integer>[] ranges, int requested) {
        if (ranges == null || ranges.length == 0) return null;
        Range<Integer> best = ranges[0];
        int maximum = 15;
        for (Range<Integer> range : ranges) maximum = Math.max(maximum, range.getUpper());
        // Target rate is the request clamped to between 15 and the highest AE upper bound, which
        // itself is at least 15.
        int desired = Math.max(15, Math.min(requested, maximum));
        for (Range<Integer> candidate : ranges) {
            // A range containing the target beats one that does not. Otherwise the smaller summed
            // distance of both bounds wins, and ties keep the earlier range. For [15,30], [30,30]
            // and [7,60] with target 30, the result is [30,30]: its distance is 0, against 15 and
            // 53.
            boolean strictBetter = candidate.contains(desired) != best.contains(desired)
                ? candidate.contains(desired)
                : Math.abs(candidate.getUpper() - desired) + Math.abs(candidate.getLower() - desired)
                    < Math.abs(best.getUpper() - desired) + Math.abs(best.getLower() - desired);
            if (strictBetter) best = candidate;
        }
        return best;
    }

    private static Size bestCaptureSize(CameraCharacteristics characteristics, int width, int height) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] supported = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        // Thrown if no SurfaceTexture sizes exist; open reports it as "camera-open", and
        // capabilities logs it.
        if (supported == null || supported.length == 0) throw new IllegalStateException("camera-no-supported-output");
        int[][] resolutions = new int[supported.length][2];
        for (int index = 0; index < supported.length; index += 1) {
            resolutions[index][0] = supported[index].getWidth();
            resolutions[index][1] = supported[index].getHeight();
        }
        // The supported sizes are passed as width and height pairs, and the pair that comes back
        // becomes the output size.
        int[] selected = CameraCapturePolicy.choose(resolutions, width, height);
        return new Size(selected[0], selected[1]);
    }

    /**
     * Lists which of six standard sizes the camera can deliver and the highest rate for each, as
     * {"captureModes": [...]}; it returns an empty object when the map is missing or any step
     * throws.
     */
    static JSONObject capabilities(Context context, String cameraId) {
        JSONObject result = new JSONObject();
        try {
            CameraCharacteristics characteristics = context.getSystemService(CameraManager.class)
                .getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) return result;
            Range<Integer>[] ranges = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            int maximumFps = 0;
            if (ranges != null) for (Range<Integer> range : ranges) {
                maximumFps = Math.max(maximumFps, range.getUpper());
            }
            JSONArray modes = new JSONArray();
            int[][] requested = {
                {640, 360}, {854, 480}, {1280, 720},
                {1920, 1080}, {2560, 1440}, {3840, 2160}
            };
            for (int[] resolution : requested) {
                Size selected = bestCaptureSize(characteristics, resolution[0], resolution[1]);
                int[] crop = CameraCapturePolicy.crop(
                    selected.getWidth(), selected.getHeight(), resolution[0], resolution[1]);
                // Skips a size whose scaled output would be smaller than the requested size.
                if (crop[4] < resolution[0] || crop[5] < resolution[1]) continue;
                long minimumFrameDuration = map.getOutputMinFrameDuration(SurfaceTexture.class, selected);
                // The minimum frame duration caps the rate: 33_333_333 ns gives 30 fps, which is
                // further capped by the highest AE upper bound.
                int maxFrameRate = minimumFrameDuration > 0
                    ? Math.min(maximumFps, (int) (1_000_000_000L / minimumFrameDuration))
                    : maximumFps;
                // If a high-speed pair exists for 60 fps at this size, at least 60 is advertised.
                if (highSpeedMode(characteristics, resolution[0], resolution[1], 60) != null) {
                    maxFrameRate = Math.max(maxFrameRate, 60);
                }
                // A size with no known rate, for example with no AE ranges and no frame duration,
                // is left out.
                if (maxFrameRate <= 0) continue;
                modes.put(new JSONObject()
                    .put("width", resolution[0])
                    .put("height", resolution[1])
                    .put("maxFrameRate", maxFrameRate));
            }
            result.put("captureModes", modes);
        } catch (Exception e) {
            Log.w("AegisCamera2", "Camera capability discovery unavailable", e);
        }
        return result;
    }

    private static int[] highSpeedMode(CameraCharacteristics characteristics,
        int requestedWidth, int requestedHeight, int requestedFps) {
        Range<Integer>[] standard = characteristics.get(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        int maximumRegularFps = 0;
        if (standard != null) for (Range<Integer> range : standard) {
            maximumRegularFps = Math.max(maximumRegularFps, range.getUpper());
        }
        // High-speed is considered only above every regular AE upper bound; with a regular maximum
        // of 30, a request for 60 continues and a request for 30 returns null.
        if (requestedFps <= maximumRegularFps) return null;
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        boolean supported = false;
        if (capabilities != null) for (int value : capabilities) {
            supported |= value == CameraCharacteristics
                .REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO;
        }
        if (!supported) return null;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) return null;

        // Every high-speed size paired with each of its supported frame-rate ranges.
        ArrayList<int[]> candidates = new ArrayList<>();
        for (Size size : map.getHighSpeedVideoSizes()) {
            Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
            for (Range<Integer> range : ranges) candidates.add(new int[] {
                size.getWidth(), size.getHeight(), range.getLower(), range.getUpper()});
        }
        // Each candidate has the same {width, height, fpsLower, fpsUpper} layout that open and
        // configure read from highSpeedMode.
        return CameraCapturePolicy.highSpeed(
            candidates.toArray(new int[0][]), requestedWidth, requestedHeight,
            requestedFps, maximumRegularFps);
    }
}
