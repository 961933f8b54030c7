// Stand-in for WebRTC's org.webrtc.RtpSender: keeps its track and parameters, counts the frames its
// video track hands it and passes them to a linked stand-in peer (see PeerConnection).
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class RtpSender {
  final RtpTransceiver transceiver;
  final long ssrc = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
  private final String id = UUID.randomUUID().toString();
  List<String> streamIds = Collections.emptyList();
  private volatile MediaStreamTrack track;
  private List<RtpParameters.Encoding> encodings = new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding()));
  private RtpParameters.DegradationPreference degradationPreference;
  long frames;
  int frameWidth;
  int frameHeight;
  private final VideoSink tap;

  RtpSender(RtpTransceiver transceiver) {
    this.transceiver = transceiver;
    tap = frame -> {
      synchronized (this) {
        frames++;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
      }
      transceiver.owner.forward(transceiver, frame);
    };
  }

  public String id() { return id; }
  public MediaStreamTrack track() { return track; }

  /**
   * takeOwnership is ignored in this stub, while WebRTC disposes the replaced track when it owned
   * it and then owns the new one if asked.
   */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    if (transceiver.owner.closed) return false;
    if (track != null && track.kind().equals("audio") != (transceiver.type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)) return false;
    MediaStreamTrack previous = this.track;
    this.track = track;
    if (previous instanceof VideoTrack) ((VideoTrack) previous).removeSink(tap);
    if (track instanceof VideoTrack) ((VideoTrack) track).addSink(tap);
    transceiver.owner.audioChanged();
    return true;
  }

  public RtpParameters getParameters() {
    List<RtpParameters.Encoding> copies = new ArrayList<>();
    List<RtpParameters.Codec> codecs = new ArrayList<>();
    synchronized (this) {
      for (RtpParameters.Encoding encoding : encodings) copies.add(encoding.copy());
    }
    synchronized (transceiver.owner) {
      for (RtpParameters.Codec codec : transceiver.negotiated) {
        codecs.add(new RtpParameters.Codec(codec.payloadType, codec.name, codec.kind, codec.clockRate, codec.numChannels, new HashMap<>(codec.parameters)));
      }
    }
    synchronized (this) {
      return new RtpParameters(degradationPreference, copies, codecs);
    }
  }

  /** Refused, as in WebRTC, for another number of encodings or out-of-range values. */
  public boolean setParameters(RtpParameters parameters) {
    // No transaction id is compared here, unlike WebRTC, which refuses parameters whose
    // transaction id does not match its latest getParameters.
    if (transceiver.owner.closed || parameters == null || parameters.encodings.size() != encodings.size()) return false;
    List<RtpParameters.Encoding> copies = new ArrayList<>();
    for (RtpParameters.Encoding encoding : parameters.encodings) {
      if ((encoding.scaleResolutionDownBy != null && encoding.scaleResolutionDownBy < 1.0)
          || (encoding.maxFramerate != null && encoding.maxFramerate < 0)
          || (encoding.maxBitrateBps != null && encoding.maxBitrateBps < 0)
          || (encoding.minBitrateBps != null && encoding.maxBitrateBps != null && encoding.minBitrateBps > encoding.maxBitrateBps)
          || encoding.bitratePriority <= 0) return false;
      copies.add(encoding.copy());
    }
    synchronized (this) {
      encodings = copies;
      degradationPreference = parameters.degradationPreference;
    }
    return true;
  }

  synchronized boolean active() { return encodings.get(0).active; }
}
