// Stand-in for WebRTC's org.webrtc.RtpTransceiver: direction, mid and codec preferences, which the
// stand-in PeerConnection writes into its SDP.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
  }

  final PeerConnection owner;
  final MediaStreamTrack.MediaType type;
  /** "track" (addTrack), "transceiver" (addTransceiver) or "remote" (a remote offer). */
  final String origin;
  final RtpSender sender = new RtpSender(this);
  final RtpReceiver receiver;
  // The fields below are guarded by the owner.
  RtpTransceiverDirection direction;
  String mid;
  /** The negotiated direction as SDP text ("sendrecv", ...), and the codecs of the answer. */
  String current = "inactive";
  boolean remoteSending;
  List<RtpCapabilities.CodecCapability> preferences = new ArrayList<>();
  List<RtpParameters.Codec> negotiated = new ArrayList<>();

  RtpTransceiver(PeerConnection owner, MediaStreamTrack.MediaType type, RtpTransceiverDirection direction, String origin) {
    this.owner = owner;
    this.type = type;
    this.direction = direction;
    this.origin = origin;
    receiver = new RtpReceiver(type);
  }

  /** "sendrecv", "sendonly", "recvonly" or "inactive", as written in SDP. */
  String sdpDirection() {
    return direction == RtpTransceiverDirection.STOPPED ? "inactive" : direction.name().toLowerCase(Locale.ROOT).replace("_", "");
  }

  public MediaStreamTrack.MediaType getMediaType() { return type; }

  public String getMid() {
    synchronized (owner) { return mid; }
  }

  public RtpSender getSender() { return sender; }

  public boolean setDirection(RtpTransceiverDirection newDirection) {
    synchronized (owner) {
      if (owner.closed || newDirection == RtpTransceiverDirection.STOPPED) return false;
      if (direction == newDirection) return true;
      direction = newDirection;
    }
    owner.renegotiationNeeded();
    return true;
  }

  /**
   * As in WebRTC, every codec must be one of the factory's capabilities for this kind, and a
   * non-empty list needs a codec that is not only for repair. An empty list resets.
   */
  public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
    List<RtpCapabilities.CodecCapability> known = new ArrayList<>(owner.factory.capabilities(type, true).codecs);
    known.addAll(owner.factory.capabilities(type, false).codecs);
    boolean media = codecs.isEmpty();
    for (RtpCapabilities.CodecCapability codec : codecs) {
      boolean found = false;
      for (RtpCapabilities.CodecCapability capability : known) {
        found |= capability.name.equalsIgnoreCase(codec.name) && Objects.equals(capability.clockRate, codec.clockRate)
            && Objects.equals(capability.numChannels, codec.numChannels) && Objects.equals(capability.parameters, codec.parameters);
      }
      if (!found) return new RtcError("Invalid codec preferences: Missing codec from codec capabilities.");
      media |= !PeerConnection.isRepair(codec.name);
    }
    if (!media) return new RtcError("Invalid codec preferences: codec list must have a non-repair codec.");
    synchronized (owner) { preferences = new ArrayList<>(codecs); }
    return new RtcError(null);
  }
}
