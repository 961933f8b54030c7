/*
 * Robolectric tests that pin the media rules by their outputs: camera crop, size and high-speed
 * choice, camera capability listing and zoom clamping, screen-capture sizing, orientation, sender
 * encoding and codec policy, and HEVC codec evidence. Most checks call static policy methods
 * directly with small literal inputs. A few use a real NativeRtcEngine held in one field, created
 * lazily by engine() and disposed after each test. Fake cameras and codecs are registered through
 * Robolectric shadows before the code under test reads them. Helper methods turn a thrown
 * exception into its message, so error codes can be compared as strings.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.VideoCodecInfo;

/** The rules the media sessions rest on: capture sizing, codec policy and evidence, orientation. */
@RunWith(RobolectricTestRunner.class)
public class MediaPolicyTest {
    /**
     * Stays null unless a test calls engine(), so tests that never touch the engine create and
     * dispose nothing.
     */
    NativeRtcEngine engine;

    /** Made on first use, so a test can list its codecs before the engine reads MediaCodecList. */
    NativeRtcEngine engine() {
        if (engine == null) engine = new NativeRtcEngine(RuntimeEnvironment.getApplication());
        return engine;
    }

    @After
    public void dispose() throws Exception {
        // Blocks on the returned future, so the engine's disposal finishes inside this test rather
        // than overlapping the next one.
        if (engine != null) engine.disposeAsync().get();
    }

    /**
     * The result reads as {x, y, crop width, crop height, output width, output height}. In the 4:3
     * case, y is (480 - 360) / 2 = 60. For 854x480 the crop height is 1920 * 480 / 854 ≈ 1079,
     * brought down to the even 1078.
     */
    @Test
    public void cropCentresTheRequestedAspectAndNeverScalesUp() {
        // Same size: no copy needed.
        assertArrayEquals(new int[] {0, 0, 1280, 720, 1280, 720}, CameraCapturePolicy.crop(1280, 720, 1280, 720));
        // 4:3 source to 16:9: rows cropped evenly top and bottom, then scaled down.
        assertArrayEquals(new int[] {0, 60, 640, 360, 640, 360}, CameraCapturePolicy.crop(640, 480, 640, 360));
        // 854x480 is a touch wider than 16:9: two rows go, the offset rounds down to even.
        assertArrayEquals(new int[] {0, 0, 1920, 1078, 854, 480}, CameraCapturePolicy.crop(1920, 1080, 854, 480));
        // 16:9 source to 4:3: columns cropped; a larger request is never scaled up.
        assertArrayEquals(new int[] {240, 0, 1440, 1080, 1440, 1080}, CameraCapturePolicy.crop(1920, 1080, 2000, 1500));
        // An odd request or source still gives even offsets and scaled sizes.
        int[] odd = CameraCapturePolicy.crop(641, 481, 479, 361);
        // Indices 0, 1, 4 and 5 are the offsets and the output size; the crop size at 2 and 3 is
        // not held to evenness here.
        for (int i : new int[] {0, 1, 4, 5}) assertEquals(0, odd[i] & 1);
    }

    /**
     * The sizes are unsorted, so the choice cannot depend on list order. 854x480 skips 640x480,
     * which is too narrow, and lands on 1280x720. 4096x4096 fits no size, so it falls back to the
     * largest area, 3840x2160.
     */
    @Test
    public void chooseTakesTheSmallestCoveringSizeElseTheLargest() {
        int[][] sizes = {{640, 480}, {1920, 1080}, {1280, 720}, {3840, 2160}};
        assertArrayEquals(new int[] {1280, 720}, CameraCapturePolicy.choose(sizes, 1280, 720));
        assertArrayEquals(new int[] {1280, 720}, CameraCapturePolicy.choose(sizes, 854, 480));
        assertArrayEquals(new int[] {1920, 1080}, CameraCapturePolicy.choose(sizes, 1440, 1080));
        assertArrayEquals(new int[] {3840, 2160}, CameraCapturePolicy.choose(sizes, 4096, 4096));
        assertArrayEquals(new int[] {640, 480}, CameraCapturePolicy.choose(sizes, 160, 120));
    }

    /**
     * Modes are {width, height, min fps, max fps}. The last argument is the regular rate that a
     * high-speed request must beat, so 30 against 30 gives null. When both 30–240 and 60–120
     * contain 60, the test expects 60–120. 3840x2160 covers no mode and gives null.
     */
    @Test
    public void highSpeedOnlyAboveEveryRegularRateAndCoveringTheRequest() {
        int[][] modes = {{1920, 1080, 120, 120}, {1280, 720, 30, 240}, {1280, 720, 60, 120}, {1280, 720, 120, 120}};
        assertNull(CameraCapturePolicy.highSpeed(modes, 1280, 720, 30, 30));
        assertArrayEquals(new int[] {1280, 720, 60, 120}, CameraCapturePolicy.highSpeed(modes, 1280, 720, 60, 30));
        assertArrayEquals(new int[] {1920, 1080, 120, 120}, CameraCapturePolicy.highSpeed(modes, 1920, 1080, 120, 30));
        assertArrayEquals(new int[] {1280, 720, 30, 240}, CameraCapturePolicy.highSpeed(modes, 640, 360, 240, 60));
        assertNull(CameraCapturePolicy.highSpeed(modes, 3840, 2160, 60, 30));
    }

    /**
     * The camera has 640x480 and 1920x1080 outputs and a highest AE range top of 30. It should
     * list the 16:9 ladder up to the largest output, every rung at 30 fps, and not list 640x480
     * itself.
     */
    @Test
    public void cameraCapabilitiesListOnlyModesTheOutputsCoverAndZoomStaysInItsRange() throws Exception {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(24, 24)});
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1920, 1080)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", camera);
        JSONArray modes = Camera2ZoomCapturer.capabilities(RuntimeEnvironment.getApplication(), "0").getJSONArray("captureModes");
        StringBuilder listed = new StringBuilder();
        for (int i = 0; i < modes.length(); i++) {
            JSONObject mode = modes.getJSONObject(i);
            listed.append(mode.getInt("width")).append('x').append(mode.getInt("height")).append('@').append(mode.getInt("maxFrameRate")).append(' ');
        }
        assertEquals("640x360@30 854x480@30 1280x720@30 1920x1080@30 ", listed.toString());

        // Constructed with a zoom range of 0.5 to 4; requests outside it are clamped to the nearer
        // bound.
        Camera2ZoomCapturer zoom = new Camera2ZoomCapturer("0", 0.5f, 4f, null);
        zoom.setZoom(9f);
        assertEquals(4f, zoom.zoom(), 0f);
        zoom.setZoom(0.1f);
        assertEquals(0.5f, zoom.zoom(), 0f);
        // A zero-width range is pinned to the value the capturer reports for it.
        Camera2ZoomCapturer inverted = new Camera2ZoomCapturer("0", 0f, 0f, null);
        inverted.setZoom(3f);
        assertEquals(0.05f, inverted.zoom(), 0f);
    }

    /**
     * xhdpi is twice the dp size, so the display is 1440x3200 pixels. Capping the longer side at
     * 1600 halves both sides, giving 720x1600, and both stay even.
     */
    @Test
    @Config(qualifiers = "w720dp-h1600dp-xhdpi")
    public void screenCaptureCapsTheLongerSideAt1600AndKeepsSidesEven() {
        // The stop callback is a no-op, and the capture is disposed explicitly because the @After
        // method only cleans up the engine.
        NativeScreenCapture capture = new NativeScreenCapture(RuntimeEnvironment.getApplication(), engine(), "s", new Intent(), () -> {});
        assertEquals("720x1600", capture.width + "x" + capture.height);
        capture.dispose();
    }

    @Test
    public void orientationFollowsTheSensorWithHysteresisAndFramesCompensateByFacing() {
        // (sensor degrees, previous rotation, auto-rotate) as NativeVideoOrientation passes them.
        int[][] cases = {{100, 0, 270}, {90, 0, 270}, {45, 0, 0}, {60, 0, 270}, {300, 0, 90}, {350, 0, 0},
                {180, 0, 180}, {270, 90, 90}, {30, 270, 0}, {-1, 180, 180}};
        // Each row is actually {sensor degrees, previous rotation, expected rotation}, all with
        // auto-rotate on. Sensor 90 maps to 270 and 270 to 90. At 45 the previous 0 holds, which
        // is the hysteresis, while 60 switches. An unknown reading of -1 keeps the previous 180.
        for (int[] each : cases) {
            assertEquals(each[0] + "/" + each[1], each[2], VideoOrientationPolicy.deviceRotation(each[0], each[1], true));
        }
        // With auto-rotate off, the result is 0 even for a reading that maps to 270 when it is on.
        assertEquals(0, VideoOrientationPolicy.deviceRotation(100, 90, false));
        // The four frame cases fit a rule: without the facing flag the result is the first value
        // minus the second, and with it their sum, modulo 360. For example 270 + 90 gives 0 and 90
        // + 90 gives 180.
        assertEquals(0, VideoOrientationPolicy.frameRotation(90, 90, false));
        assertEquals(0, VideoOrientationPolicy.frameRotation(270, 90, true));
        assertEquals(90, VideoOrientationPolicy.frameRotation(90, 0, false));
        assertEquals(180, VideoOrientationPolicy.frameRotation(90, 90, true));
    }

    @Test
    public void sharedPolicyBoundsEveryEncodingAndRefusesUnknownDegradation() throws Exception {
        engine(); // initializes the library for the page-side factory
        PrimaryCallTest.Remote remote = new PrimaryCallTest.Remote();
        RtpSender sender = remote.pc.addTrack(remote.factory.createVideoTrack("v", remote.factory.createVideoSource(false)),
                Collections.singletonList("s"));
        // A 30 kbps cap comes back as the floor of 64000, and 90 fps is capped to 60. The one
        // encoding stays active and unscaled.
        NativeVideoPolicy.applySharedPolicy(sender, 30_000, 90, "maintain-resolution");
        RtpParameters parameters = sender.getParameters();
        RtpParameters.Encoding encoding = parameters.encodings.get(0);
        assertEquals("true 64000 60 1.0", encoding.active + " " + encoding.maxBitrateBps + " " + encoding.maxFramerate + " " + encoding.scaleResolutionDownBy);
        assertEquals(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION, parameters.degradationPreference);
        // A zero bitrate clears the cap, which reads back as null. A zero frame rate still yields
        // 60.
        NativeVideoPolicy.applySharedPolicy(sender, 0, 0, "maintain-framerate");
        parameters = sender.getParameters();
        assertEquals("null 60", parameters.encodings.get(0).maxBitrateBps + " " + parameters.encodings.get(0).maxFramerate);
        assertEquals(RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE, parameters.degradationPreference);
        // Only the two named preferences are accepted; "balanced" throws with the policy's error
        // code.
        try {
            NativeVideoPolicy.applySharedPolicy(sender, 0, 0, "balanced");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("camera-direct-degradation-policy", expected.getMessage());
        }
    }

    @Test
    public void codecPolicyKeepsTheChosenVariantWithItsRepairCodecs() throws Exception {
        // The listed sender codecs must leave out the repair and redundancy codecs. VP8's variant
        // key is captured for the policy calls below.
        JSONArray listed = NativeVideoPolicy.senderCodecCapabilities(engine());
        String vp8 = null;
        for (int i = 0; i < listed.length(); i++) {
            String codec = listed.getJSONObject(i).getString("codec");
            assertTrue(codec, !codec.matches("(?i)red|ulpfec|rtx|flexfec-03"));
            if (codec.equals("VP8")) vp8 = listed.getJSONObject(i).getString("variantKey");
        }
        RtpCapabilities.CodecCapability capability = new RtpCapabilities.CodecCapability();
        capability.mimeType = " Video/H264 ";
        capability.clockRate = 90000;
        capability.parameters = new HashMap<>();
        capability.parameters.put("profile-level-id", "42e01f");
        capability.parameters.put(" Packetization-Mode", " 1");
        // Per the expected key, the MIME type is trimmed and lowercased, the clock rate follows,
        // and parameter keys and values are trimmed, lowercased and sorted by key, then joined
        // with ';'.
        assertEquals("video/h264|90000|~|packetization-mode=1;profile-level-id=42e01f", NativeVideoPolicy.codecVariantKey(capability));

        PrimaryCallTest.Remote remote = new PrimaryCallTest.Remote();
        RtpSender sender = remote.pc.addTrack(remote.factory.createVideoTrack("v", remote.factory.createVideoSource(false)),
                Collections.singletonList("s"));
        // A variant key that is not listed, or an empty codec name, is refused with the same code.
        assertEquals("native-video-codec", codecPolicyError(remote, sender, "VP8", "video/vp8|90000|~|x=1"));
        assertEquals("native-video-codec", codecPolicyError(remote, sender, "", vp8));
        PrimaryCallTest.Remote other = new PrimaryCallTest.Remote();
        // The sender belongs to a different peer connection, so no transceiver on the other peer
        // matches it.
        assertEquals("native-video-transceiver", codecPolicyError(other, sender, "VP8", vp8));
        // A variant key followed by an '@' suffix is still accepted.
        NativeVideoPolicy.applySharedCodecPolicy(engine(), remote.pc, sender, "VP8", vp8 + "@page-1");
        String offer = remote.describe(true, null).description;
        // After the policy, the offer keeps VP8 along with red and rtx but drops the other primary
        // codecs.
        assertTrue(offer, offer.contains("VP8/90000") && offer.contains("red/90000") && offer.contains("rtx/90000"));
        assertTrue(offer, !offer.contains("VP9/90000") && !offer.contains("AV1/90000"));
    }

    /**
     * Returns "applied" on success, otherwise the runtime exception's message, so error codes
     * compare as strings.
     */
    private String codecPolicyError(PrimaryCallTest.Remote remote, RtpSender sender, String codec, String variant) {
        try {
            NativeVideoPolicy.applySharedCodecPolicy(engine(), remote.pc, sender, codec, variant);
            return "applied";
        } catch (RuntimeException error) {
            return error.getMessage();
        }
    }

    @Test
    public void codecEvidenceAnswersForTheHardwareHevcLevelOnly() throws Exception {
        // level-id is thirty times the HEVC level. Both level-2.1 bits, main and high tier, give
        // 63, and the level-6.2 bit gives 186. A value with two bits set matches no level and
        // gives 0.
        assertEquals(63, NativeCodecEvidence.mainTierLevel(1 << 4));
        assertEquals(63, NativeCodecEvidence.mainTierLevel(1 << 5));
        assertEquals(186, NativeCodecEvidence.mainTierLevel(1 << 25));
        assertEquals(0, NativeCodecEvidence.mainTierLevel(3));
        // Empty parameters are accepted. A level above the supported one, a tier-flag of 1, or an
        // unparsable level is refused, as is level-id 91 against 123.
        assertTrue(NativeCodecEvidence.acceptsMainTier(new HashMap<>(), 93));
        assertTrue(!NativeCodecEvidence.acceptsMainTier(Collections.singletonMap("level-id", "120"), 93));
        assertTrue(!NativeCodecEvidence.acceptsMainTier(Collections.singletonMap("level-id", "91"), 123));
        assertTrue(!NativeCodecEvidence.acceptsMainTier(Collections.singletonMap("tier-flag", "1"), 123));
        assertTrue(!NativeCodecEvidence.acceptsMainTier(Collections.singletonMap("level-id", "x"), 123));

        MediaCodecInfo.CodecProfileLevel main41 = new MediaCodecInfo.CodecProfileLevel();
        main41.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        main41.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41;
        // Registers one hardware HEVC encoder claiming Main profile at main-tier level 4.1. The
        // H265 entry and the answers below rest on this entry.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.hevc.encoder").setIsEncoder(true)
                .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                        .setIsEncoder(true).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {main41}).build()).build());
        NativeCodecEvidence evidence = new NativeCodecEvidence(new HardwareVideoEncoderFactory(null, true, true),
                new HardwareVideoDecoderFactory(null));
        Map<String, String> advertised = null;
        for (VideoCodecInfo info : evidence.encoderFactory(new HardwareVideoEncoderFactory(null, true, true)).getSupportedCodecs()) {
            if (info.name.equals("H265")) advertised = info.params;
        }
        // Level 4.1 is advertised as level-id 123 (4.1 × 30) at main tier.
        assertEquals("{level-id=123, profile-id=1, tier-flag=0, tx-mode=SRST}", String.valueOf(advertised));
        String fmtp = "profile-id=1;tier-flag=0;level-id=123;tx-mode=SRST";
        JSONObject config = new JSONObject().put("width", 1280).put("height", 720).put("framerate", 29.97).put("bitrate", 2_000_000);
        // A 720p 29.97 fps 2 Mbps encode at the advertised fmtp is answered by the registered
        // encoder's name.
        JSONObject answer = evidence.query(request("encode", "video/H265", fmtp, config));
        assertEquals("c2.test.hevc.encoder android-hardware-performance-points", answer.getString("implementation") + " " + answer.getString("evidence"));
        assertEquals(answer.get("supported"), answer.get("powerEfficient"));
        // A level-id that differs from the advertised 123, a codec without evidence, or a decode
        // with no HEVC decoder registered each yield an empty object, not an error.
        assertEquals(0, evidence.query(request("encode", "video/H265", "profile-id=1;tier-flag=0;level-id=93;tx-mode=SRST", config)).length());
        assertEquals(0, evidence.query(request("encode", "video/VP8", fmtp, config)).length());
        assertEquals(0, evidence.query(request("decode", "video/H265", fmtp, config)).length());
        // The config is copied through its JSON text, so setting an implausible 1000 bps bitrate
        // leaves the shared config untouched.
        assertEquals("codec-configuration", queryError(evidence, request("encode", "video/H265", fmtp, new JSONObject(config.toString()).put("bitrate", 1000))));
        assertEquals("codec-direction", queryError(evidence, request("both", "video/H265", fmtp, config)));
        assertEquals("codec-evidence-request", queryError(evidence, new JSONObject().put("type", "encode")));
    }

    /**
     * Builds a request with the shape query reads: type, then codec {mimeType, sdpFmtpLine}, then
     * config.
     */
    private static JSONObject request(String type, String mime, String fmtp, JSONObject config) throws Exception {
        return new JSONObject().put("type", type).put("codec", new JSONObject().put("mimeType", mime).put("sdpFmtpLine", fmtp))
                .put("config", config);
    }

    /**
     * Prefixes successful answers with "answered", so a query that was expected to fail cannot
     * pass as an error code.
     */
    private static String queryError(NativeCodecEvidence evidence, JSONObject request) {
        try {
            return "answered " + evidence.query(request);
        } catch (IllegalArgumentException error) {
            return error.getMessage();
        }
    }
}
