/*
 * Owns the call's local and remote media tracks in one concurrent map and applies screen lock,
 * device rotation and enable state to them. The camera, microphone and screen methods each create
 * a local track and allow one owner of that kind at a time. Remote tracks enter through remote
 * under a "peerId:trackId" key. register attaches a video sink that records frame size and timing
 * and emits "track-format" events. release, detachRemote and dispose tear tracks down, and every
 * event leaves through the BiConsumer as a name plus a JSON payload.
 */
package work.unjargon.aegis;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

final class NativeCallMedia {
    private final Context context;
    private final NativeRtcEngine engine;
    private final java.util.function.BiConsumer<String, JSONObject> events;
    private final NativeVideoOrientation orientation;
    /**
     * Keyed by Track.id. Frame callbacks compare the map entry with their own Track, so a released
     * or replaced entry stops reporting.
     */
    private final ConcurrentHashMap<String, Track> tracks = new ConcurrentHashMap<>();
    /**
     * Volatile so methods such as videoAllowed read the latest lock state without taking a lock.
     */
    private volatile boolean screenLocked;

    NativeCallMedia(
            Context context,
            NativeRtcEngine engine,
            java.util.function.BiConsumer<String, JSONObject> events) {
        // The application context is stored because it is handed on to every capture created
        // later.
        this.context = context.getApplicationContext();
        this.engine = engine;
        this.events = events;
        // On each rotation change, every live camera is updated and a "device-orientation" event
        // is emitted. Retired tracks are skipped, and a failure while building the JSON is dropped
        // so rotation updates continue.
        orientation = new NativeVideoOrientation(this.context, rotation -> {
            for (Track track : tracks.values()) {
                if (!track.retired && track.camera != null) track.camera.setDeviceRotation(rotation);
            }
            try {
                events.accept("device-orientation", new JSONObject().put("rotation", rotation));
            } catch (Exception ignored) {}
        });
    }

    boolean screenLocked() { return screenLocked; }

    /** While the screen is locked, only screen-capture tracks may deliver video. */
    boolean videoAllowed(VideoTrack track) {
        // The lookup uses the native id. Remote entries are keyed "peerId:id", so while locked a
        // remote video track normally misses here and yields false.
        Track owned = tracks.get(track.id());
        return !screenLocked || (owned != null && owned.screen != null);
    }

    /**
     * Screen captures learn the lock first. The outputs of cameras and remote video are then
     * paused, except remote tracks marked as a presentation through presentationSource. Locking
     * also disables camera tracks; unlocking leaves them off, and reconcileScreenLock restores
     * them from the stored enabled flag.
     */
    void screenLocked(boolean locked) {
        screenLocked = locked;
        for (Track track : tracks.values()) if (track.screen != null) track.screen.setScreenLocked(locked);
        for (Track track : tracks.values()) {
            // Skips microphones, screen tracks and remote audio.
            if (track.camera == null && (!track.remote || !"video".equals(track.kind))) continue;
            if (track.output != null) track.output.setPaused(locked && !track.screenSource);
            if (locked && track.camera != null) track.value.setEnabled(false);
        }
    }

    /**
     * Marks a remote video track as screen-share content so it keeps rendering while locked. For
     * example, locked with enabled=true gives setPaused(false). Local and audio tracks are
     * ignored.
     */
    void presentationSource(Track track, boolean enabled) {
        if (!track.remote || !"video".equals(track.kind)) return;
        track.screenSource = enabled;
        if (track.output != null) track.output.setPaused(screenLocked && !enabled);
    }

    /** Applies the current screen lock state to every local camera producer. */
    void reconcileScreenLock(NativeCallPeer peer) {
        for (Track track : tracks.values()) {
            if (track.camera == null) continue;
            // Suspension stops capture, and resuming restarts it at the last requested format.
            track.camera.setSuspended(screenLocked);
            // With a peer, the desired enabled flag is handed to the peer, which keeps the track
            // off while locked. Without one, the track runs only if it is wanted and the screen is
            // unlocked.
            if (peer != null)
                peer.videoEnabled((VideoTrack) track.value, track.enabled);
            else track.value.setEnabled(track.enabled && !screenLocked);
        }
    }

    /**
     * Only one camera track may exist at a time. The random token appears in both the track id
     * ("aegis-camera2-" + token) and the "capture-error" event id, so an error can be matched to
     * its track.
     */
    Track camera(
            String cameraId,
            float minimumZoom,
            float maximumZoom,
            String facingMode,
            int width,
            int height,
            int fps) {
        for (Track existing : tracks.values())
            if (existing.camera != null) throw new IllegalStateException("native-camera-already-owned");
        String token = UUID.randomUUID().toString();
        NativeCameraCapture camera = new NativeCameraCapture(context, engine, token, cameraId, minimumZoom, maximumZoom, width, height, fps, error -> {
            try {
                events.accept("capture-error", new JSONObject()
                        .put("id", "aegis-camera2-" + token).put("error", error));
            } catch (Exception ignored) {}
        });
        Track owned = new Track(camera.track(), false);
        owned.camera = camera;
        owned.facing = facingMode;
        try {
            // Rotation is applied before start so the first frames carry the current orientation.
            camera.setDeviceRotation(orientation.rotation());
            // Registering before start attaches the sink before any frame can arrive.
            register(owned);
            // When locked, the capture is suspended before start, so start() does not open the
            // camera.
            if (screenLocked) {
                camera.setSuspended(true);
                owned.value.setEnabled(false);
            }
            camera.start();
        } catch (RuntimeException error) {
            // release removes the entry and disposes the capture, and the original error is then
            // rethrown.
            release(owned.id);
            throw error;
        }
        return owned;
    }

    /**
     * Only one microphone track may exist at a time. The track owns its AudioSource, and release
     * disposes both.
     */
    Track microphone() {
        for (Track existing : tracks.values())
            if (existing.microphone != null) throw new IllegalStateException("native-microphone-already-owned");
        MediaConstraints constraints = new MediaConstraints();
        // Echo cancellation, noise suppression and automatic gain are requested as optional
        // constraints.
        constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        org.webrtc.AudioSource source = engine.peerConnectionFactory().createAudioSource(constraints);
        AudioTrack audio = null;
        try {
            audio = engine.peerConnectionFactory().createAudioTrack(
                    "aegis-microphone-" + UUID.randomUUID(), source);
            Track owned = new Track(audio, false);
            owned.microphone = source;
            register(owned);
            return owned;
        } catch (RuntimeException error) {
            // On failure the track is disposed before its source. If that disposal throws, the
            // source is still disposed and the disposal error propagates instead.
            if (audio != null) {
                try {
                    audio.dispose();
                } catch (Throwable disposeError) {
                    source.dispose();
                    throw disposeError;
                }
            }
            source.dispose();
            throw error;
        }
    }

    Track screen(
            String id,
            android.content.Intent authorization,
            Runnable deliveryStopped,
            Runnable released) {
        // An empty screenId means no screen track is registered.
        if (!screenId().isEmpty()) throw new IllegalStateException("native-screen-already-owned");
        NativeScreenCapture capture = new NativeScreenCapture(context, engine, id, authorization, deliveryStopped);
        Track owned = new Track(capture.track(), false);
        owned.screen = capture;
        // The released callback runs as the last step of release, even if disposal fails.
        owned.onReleased = released;
        try {
            // The lock state is applied before start so capture begins in the right mode.
            capture.setScreenLocked(screenLocked);
            register(owned);
            capture.start();
            return owned;
        } catch (RuntimeException error) {
            try {
                release(owned.id);
            } catch (RuntimeException releaseError) {
                // A cleanup failure is attached to the start error rather than replacing it.
                error.addSuppressed(releaseError);
            }
            throw error;
        }
    }

    /**
     * Returns "" when no screen track exists; callers test for emptiness.
     */
    String screenId() {
        for (Track track : tracks.values()) if (track.screen != null) return track.id;
        return "";
    }

    /**
     * Idempotent per peer and native id. For example, peer "p1" with track "v0" is stored as
     * "p1:v0", and a repeated call returns the same entry.
     */
    Track remote(MediaStreamTrack nativeTrack, String peerId) {
        String key = peerId + ":" + nativeTrack.id();
        Track existing = tracks.get(key);
        if (existing != null) return existing;
        Track owned = new Track(nativeTrack, true, key);
        owned.peerOwner = peerId;
        register(owned);
        return owned;
    }

    /**
     * The entry goes into the map first so the sink's identity check passes. Rotated dimensions
     * are recorded. A "track-format" event fires on the first frame and whenever the size changes:
     * a first 640x480 frame reports, a second 640x480 frame does not, and a later 480x640 frame
     * reports again.
     */
    private void register(Track track) {
        tracks.put(track.id, track);
        if (track.value instanceof VideoTrack) {
            track.output = new NativeVideoOutput(frame -> {
                if (tracks.get(track.id) != track) return;
                int width = frame.getRotatedWidth(), height = frame.getRotatedHeight();
                boolean changed = track.width != width || track.height != height;
                track.width = width;
                track.height = height;
                track.timestampNs = frame.getTimestampNs();
                if (track.frames.incrementAndGet() == 1L || changed)
                    events.accept("track-format", track.describe());
            });
            // Initially paused only when locked and the track is a camera or remote; screen tracks
            // are never paused here.
            track.output.setPaused(screenLocked && (track.camera != null || track.remote));
            ((VideoTrack) track.value).addSink(track.output);
        }
    }

    Track require(String id) {
        Track track = tracks.get(id);
        // Thrown both for unknown ids and for ids already released.
        if (track == null) throw new IllegalArgumentException("native-track-retired");
        return track;
    }

    /**
     * Lazily creates a second, disabled video track on the camera or screen source, caches it on
     * the Track, and release disposes it. Microphone and remote tracks have no video source and
     * throw.
     */
    VideoTrack calibration(Track source) {
        if (source.calibration == null) {
            VideoSource videoSource = source.camera != null
                    ? source.camera.source()
                    : source.screen != null ? source.screen.source() : null;
            if (videoSource == null) throw new IllegalStateException("native-calibration-source");
            source.calibration = engine.peerConnectionFactory().createVideoTrack(
                    "aegis-calibration-" + source.id, videoSource);
            // setTrackEnabled confirms the new track really is disabled.
            setTrackEnabled(source.calibration, false);
        }
        return source.calibration;
    }

    /**
     * Only microphone tracks qualify. The extra audio track shares the microphone source and is
     * registered with the engine; release unregisters it before disposing it.
     */
    AudioTrack audioCalibration(Track source) {
        if (source.microphone == null) throw new IllegalStateException("native-calibration-audio-source");
        if (source.audioCalibration == null) {
            source.audioCalibration = engine.peerConnectionFactory().createAudioTrack(
                    "aegis-audio-calibration-" + source.id, source.microphone);
            engine.registerAudioCalibration(source.audioCalibration);
        }
        return source.audioCalibration;
    }

    JSONArray snapshot() {
        JSONArray result = new JSONArray();
        for (Track track : tracks.values()) {
            JSONObject description = track.describe();
            if (track.microphone != null) {
                // Only microphone entries gain a "recording" field with the engine's audio
                // diagnostics.
                try { description.put("recording", engine.audioDiagnostics()); }
                catch (Exception failure) { throw new IllegalStateException("native-audio-description", failure); }
            }
            result.put(description);
        }
        return result;
    }

    /**
     * The native state is changed first, so if setTrackEnabled throws, the stored flag keeps its
     * old value.
     */
    void enabled(String id, boolean value) {
        Track track = require(id);
        setTrackEnabled(track.value, value);
        track.enabled = value;
    }

    void release(String id) {
        // Removal comes first, so a second call for the same id finds nothing and returns. The
        // retired flag makes rotation updates skip the track and describe report "ended".
        Track track = tracks.remove(id);
        if (track == null) return;
        track.retired = true;
        try {
            if (track.output != null) {
                // The output is closed before the sink is detached.
                track.output.close();
                ((VideoTrack) track.value).removeSink(track.output);
            }
        } finally {
            // The nested finally blocks ensure local resources are freed even if sink removal
            // throws, and that onReleased runs even if freeing them throws.
            try {
        // Remote native tracks are only detached from the sink here, never disposed.
        if (!track.remote) {
            if (track.calibration != null) {
                track.calibration.dispose();
                track.calibration = null;
            }
            if (track.audioCalibration != null) {
                engine.unregisterAudioCalibration(track.audioCalibration);
                track.audioCalibration.dispose();
                track.audioCalibration = null;
            }
            if (track.camera != null) {
                // The camera is stopped, then disposed even if stopping throws; its own dispose
                // frees the track and source.
                try {
                    track.camera.stopCapture();
                } finally {
                    track.camera.dispose();
                }
            } else if (track.screen != null) {
                track.screen.dispose();
            } else {
                // This branch covers the microphone: the track is disposed first, then its source.
                try {
                    track.value.dispose();
                } finally {
                    if (track.microphone != null) track.microphone.dispose();
                }
            }
        }
            } finally {
                if (track.onReleased != null) track.onReleased.run();
            }
        }
    }

    void detachRemote() { detachRemote(""); }

    /**
     * An empty peerId matches every remote track. Iterating a ConcurrentHashMap while release
     * removes entries is permitted, and every match is attempted; the first failure is thrown
     * after the loop with later ones suppressed.
     */
    void detachRemote(String peerId) {
        RuntimeException firstFailure = null;
        for (Track track : tracks.values()) {
            if (track.remote && (peerId.isEmpty() || peerId.equals(track.peerOwner))) {
                try {
                    release(track.id);
                } catch (RuntimeException failure) {
                    if (firstFailure == null) firstFailure = failure;
                    else firstFailure.addSuppressed(failure);
                }
            }
        }
        if (firstFailure != null) throw firstFailure;
    }

    /**
     * Stops rotation updates and all capture but keeps every track registered.
     */
    void stopCapture() {
        orientation.close();
        for (Track track : tracks.values()) {
            if (track.camera != null) track.camera.stopCapture();
            if (track.screen != null) track.screen.stopCapture();
        }
    }

    /**
     * Only remote audio tracks are affected.
     */
    void volume(double value) {
        for (Track track : tracks.values())
            if (track.remote && track.value instanceof AudioTrack) ((AudioTrack) track.value).setVolume(value);
    }

    void dispose() {
        // Orientation is closed first so no further rotation reaches cameras being released.
        orientation.close();
        RuntimeException firstFailure = null;
        for (String id : tracks.keySet()) {
            try {
                release(id);
            } catch (RuntimeException failure) {
                if (firstFailure == null) firstFailure = failure;
                else firstFailure.addSuppressed(failure);
            }
        }
        if (firstFailure != null) throw firstFailure;
    }

    /**
     * Changes the native state only when it differs, then fails if the
     * track did not take the requested state.
     */
    static void setTrackEnabled(MediaStreamTrack track, boolean enabled) {
        if (track.enabled() != enabled) track.setEnabled(enabled);
        if (track.enabled() != enabled) throw new IllegalStateException("native-track-enabled");
    }

    /**
     * Per-entry state. A local track has exactly one of camera, screen or microphone set, while a
     * remote track has none of them.
     */
    static final class Track {
        final MediaStreamTrack value;
        final String id;
        final String kind;
        final boolean remote;
        /**
         * The desired enabled flag, seeded from the native track and later restored by
         * reconcileScreenLock.
         */
        volatile boolean enabled = true;
        final AtomicLong frames = new AtomicLong();
        volatile int width, height;
        volatile long timestampNs;
        volatile boolean retired;
        volatile NativeCameraCapture camera;
        volatile String facing = "";
        NativeScreenCapture screen;
        AudioSource microphone;
        VideoTrack calibration;
        AudioTrack audioCalibration;
        NativeVideoOutput output;
        /**
         * Only meaningful for remote video; it keeps output running while the screen is locked.
         */
        volatile boolean screenSource;
        /**
         * Stays "" for local tracks.
         */
        String peerOwner = "";
        Runnable onReleased;

        Track(MediaStreamTrack track, boolean remote) {
            this(track, remote, track.id());
        }

        /**
         * The id parameter lets remote entries use the peer-prefixed key, while kind and enabled
         * come from the native track.
         */
        Track(MediaStreamTrack track, boolean remote, String id) {
            this.value = track;
            this.remote = remote;
            this.id = id;
            kind = track.kind();
            enabled = track.enabled();
        }

        /**
         * Camera frameRate is the configured upper fps, but constrained-high-speed sessions report
         * measured fps instead. The timestamp converts ns to ms, so 1_500_000_000 becomes 1500.0.
         * Remote entries add the peer and the unprefixed native id as sourceId.
         */
        JSONObject describe() {
            JSONObject result = new JSONObject();
            JSONObject settings = new JSONObject();
            try {
                settings.put("width", width).put("height", height);
                if (screen != null) settings.put("frameRate", NativeScreenCapture.FPS).put("displaySurface", "monitor");
                if (camera != null) {
                    JSONObject captureStats = camera.stats();
                    settings.put("frameRate", captureStats.optInt("configuredFpsUpper", 0));
                    if ("constrained-high-speed".equals(captureStats.optString("captureSessionMode")))
                        settings.put("frameRate", captureStats.optDouble("measuredFps", 0));
                    settings.put("deviceRotation", captureStats.optInt("deviceRotation", 0));
                    settings.put("facingMode", facing).put("zoom", camera.zoom())
                            .put("deviceId", camera.deviceId());
                    result.put("capabilities", camera.capabilities());
                    result.put("capture", captureStats);
                }
                result.put("id", id).put("kind", kind).put("remote", remote)
                        .put("enabled", enabled).put("readyState", retired ? "ended" : "live")
                        .put("frames", frames.get()).put("timestamp", timestampNs / 1_000_000.0)
                        .put("settings", settings);
                if (remote) result.put("peer", peerOwner).put("sourceId", value.id());
                return result;
            } catch (Exception failure) {
                throw new IllegalStateException("native-track-description", failure);
            }
        }
    }
}
