/*
 * Applies encoding limits and codec preferences to a video RtpSender, and lists the video codecs
 * the factory can send. Codecs are matched by a variant key built from MIME type, clock rate,
 * channel count and sorted format parameters. senderCodecCapabilities reports keys in the same
 * form that applySharedCodecPolicy accepts. Retransmission and FEC codecs are left out of that
 * list and are instead appended after the chosen codec when preferences are set. Each apply method
 * throws instead of returning a status.
 */
package work.unjargon.aegis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtcError;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;

final class NativeVideoPolicy {
	private NativeVideoPolicy() {}

	static void applySharedPolicy(
		RtpSender sender, int bitrate, int frameRate, String degradation) {
		// With no encodings the method returns without any change, and the degradation string is
		// not checked in that case.
		RtpParameters parameters = sender.getParameters();
		if (parameters == null || parameters.encodings == null
			|| parameters.encodings.isEmpty()) return;
		for (RtpParameters.Encoding encoding : parameters.encodings) {
			encoding.active = true;
			// A positive bitrate is raised to at least 64 kbps, so 30000 becomes 64000. Zero or a
			// negative value sets null, which removes the cap.
			encoding.maxBitrateBps = bitrate > 0 ? Math.max(64_000, bitrate) : null;
			// The frame rate is clamped to 1..60, so 90 becomes 60. Zero or a negative value
			// leaves the encoding's existing maxFramerate as it was.
			if (frameRate > 0) encoding.maxFramerate = Math.max(1, Math.min(60, frameRate));
			encoding.scaleResolutionDownBy = 1.0;
		}
		// This check runs after the loop but before setParameters, so a rejected value throws
		// before anything is passed to the sender.
		if (!"maintain-framerate".equals(degradation)
			&& !"maintain-resolution".equals(degradation)) {
			throw new IllegalArgumentException("camera-direct-degradation-policy");
		}
		parameters.degradationPreference = "maintain-resolution".equals(degradation)
			? RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
			: RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
		// A false result from setParameters is turned into an exception instead of being ignored.
		if (!sender.setParameters(parameters))
			throw new IllegalStateException("camera-direct-policy");
	}

	static void applySharedCodecPolicy(
		NativeRtcEngine engine, PeerConnection connection, RtpSender sender,
		String codec, String variant) {
		String name = codec == null ? "" : codec.trim();
		String selected = variant == null ? "" : variant.trim();
		// Anything after the last '@' is not part of the variant key.
		int separator = selected.lastIndexOf('@');
		String variantKey = separator < 0 ? selected : selected.substring(0, separator);
		// Rejects an empty codec name, a variant with nothing before its last '@' (for example
		// "@x"), and a variant longer than 1024 characters.
		if (name.isEmpty() || variantKey.isEmpty() || selected.length() > 1024)
			throw new IllegalArgumentException("native-video-codec");
		RtpCapabilities capabilities = engine.peerConnectionFactory()
			.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
		List<RtpCapabilities.CodecCapability> selectedCodecs = new ArrayList<>();
		List<RtpCapabilities.CodecCapability> repairCodecs = new ArrayList<>();
		for (RtpCapabilities.CodecCapability candidate : capabilities.codecs) {
			String candidateName = candidate.name == null ? "" : candidate.name;
			String mimeType = candidate.mimeType == null ? "" : candidate.mimeType;
			// A codec matches by its name or by a MIME type of video/<name>, both compared
			// case-insensitively. The variant key must then match exactly.
			boolean matchesName = candidateName.equalsIgnoreCase(name)
				|| mimeType.equalsIgnoreCase("video/" + name);
			if (matchesName && codecVariantKey(candidate).equals(variantKey))
				selectedCodecs.add(candidate);
			else if (isRepairCodec(candidateName)) repairCodecs.add(candidate);
		}
		if (selectedCodecs.isEmpty()) throw new IllegalArgumentException("native-video-codec");
		// Repair codecs follow the selected codec so they stay negotiable.
		selectedCodecs.addAll(repairCodecs);
		RtpTransceiver transceiver = null;
		// The transceiver is found by comparing sender ids, because only the sender is passed in.
		for (RtpTransceiver candidate : connection.getTransceivers()) {
			RtpSender candidateSender = candidate.getSender();
			if (candidateSender != null && sender.id().equals(candidateSender.id())) {
				transceiver = candidate;
				break;
			}
		}
		if (transceiver == null) throw new IllegalStateException("native-video-transceiver");
		RtcError error = transceiver.setCodecPreferences(selectedCodecs);
		// A null RtcError counts as a failure, just like one that reports an error.
		if (error == null || error.isError())
			throw new IllegalStateException("native-video-codec-policy");
	}

	/**
	 * Builds one {codec, variantKey} object for each non-repair video codec the factory can send.
	 * An entry whose JSON building throws is skipped.
	 */
	static JSONArray senderCodecCapabilities(NativeRtcEngine engine) {
		JSONArray codecs = new JSONArray();
		for (RtpCapabilities.CodecCapability codec :
			engine.peerConnectionFactory().getRtpSenderCapabilities(
				MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs) {
			String codecName = codec.name == null ? "" : codec.name;
			if (isRepairCodec(codecName)) continue;
			try {
				codecs.put(new JSONObject()
					.put("codec", codecName).put("variantKey", codecVariantKey(codec)));
			} catch (Exception ignored) {}
		}
		return codecs;
	}

	/**
	 * Example: mimeType video/H264, clock rate 90000, no channel count, and parameters
	 * packetization-mode=1 and level-asymmetry-allowed=1 give
	 * video/h264|90000|~|level-asymmetry-allowed=1;packetization-mode=1. Keys are trimmed and
	 * lower-cased and values are trimmed. The pairs are then sorted, so map order does not change
	 * the key.
	 */
	static String codecVariantKey(RtpCapabilities.CodecCapability codec) {
		List<String> parameters = new ArrayList<>();
		if (codec.parameters != null) {
			for (Map.Entry<String, String> parameter : codec.parameters.entrySet())
				parameters.add(parameter.getKey().trim().toLowerCase(Locale.ROOT) + "=" +
					parameter.getValue().trim());
		}
		Collections.sort(parameters);
		String mimeType = codec.mimeType == null ? "" :
			codec.mimeType.trim().toLowerCase(Locale.ROOT);
		// A missing channel count is written as ~ so it cannot equal any number. A missing clock
		// rate is written as 0.
		String channels = codec.numChannels == null ? "~" : String.valueOf(codec.numChannels);
		long clockRate = codec.clockRate == null ? 0 : codec.clockRate;
		return mimeType + "|" + clockRate + "|" + channels + "|"
			+ String.join(";", parameters);
	}

	/**
	 * Compares the name case-insensitively against the retransmission, redundancy and
	 * forward-error-correction codec names.
	 */
	private static boolean isRepairCodec(String codec) {
		return "RTX".equalsIgnoreCase(codec) || "RED".equalsIgnoreCase(codec)
			|| "ULPFEC".equalsIgnoreCase(codec)
			|| "FLEXFEC-03".equalsIgnoreCase(codec);
	}
}
