// Stand-in for WebRTC's org.webrtc.PeerConnection. No network is used. Offers and answers are SDP
// text made from the transceivers, tracks and data channels added (codecs from the factory's codec
// factories); descriptions move the signaling state; a local description yields one host candidate
// on 127.0.0.1; once both descriptions are set the connection counts as connected. Two stand-in
// peers of one process whose descriptions name each other's ICE ufrag are linked: their data
// channels open and carry messages, and video frames sent on one reach the other's receiver.
// Callbacks come on one process-wide "signaling_thread", never while a stand-in lock is held.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class PeerConnection {
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    default void onConnectionChange(PeerConnectionState newState) {}
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  public static class IceServer {
    public final List<String> urls;

    private IceServer(List<String> urls) { this.urls = urls; }

    public static Builder builder(String uri) { return new Builder(Collections.singletonList(uri)); }
    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private final List<String> urls;

      private Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

      public IceServer createIceServer() { return new IceServer(urls); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  /** A parsed m-line; codecs in the order of the m-line's formats. */
  static final class Section {
    final String kind;
    boolean rejected;
    String mid;
    String direction = "sendrecv";
    String streamId;
    String trackId;
    List<RtpParameters.Codec> codecs = new ArrayList<>();
    final List<Integer> formats = new ArrayList<>();
    final Map<Integer, RtpParameters.Codec> rtpmap = new HashMap<>();

    Section(String kind, boolean rejected) {
      this.kind = kind;
      this.rejected = rejected;
    }
  }

  static final class Sdp {
    String ufrag;
    String pwd;
    final List<Section> sections = new ArrayList<>();

    /**
     * Much looser than WebRTC's parser: past the leading v=0 it needs no o=, s= or t= line, skips
     * every line it does not know, and reads only m-lines, ICE ufrag and pwd, mid, direction,
     * msid, rtpmap and fmtp.
     */
    static Sdp parse(String text) {
      if (text == null || !text.startsWith("v=0")) return null;
      Sdp sdp = new Sdp();
      Section section = null;
      for (String line : text.split("\r?\n")) {
        String[] parts;
        if (line.startsWith("m=")) {
          parts = line.substring(2).split(" ");
          if (parts.length < 3) return null;
          section = new Section(parts[0], parts[1].equals("0"));
          for (int i = 3; i < parts.length; i++) if (parts[i].matches("\\d+")) section.formats.add(Integer.valueOf(parts[i]));
          sdp.sections.add(section);
        } else if (line.startsWith("a=ice-ufrag:")) {
          if (sdp.ufrag == null) sdp.ufrag = line.substring(12);
        } else if (line.startsWith("a=ice-pwd:")) {
          if (sdp.pwd == null) sdp.pwd = line.substring(10);
        } else if (section == null) {
          continue;
        } else if (line.startsWith("a=mid:")) {
          section.mid = line.substring(6);
        } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
          section.direction = line.substring(2);
        } else if (line.startsWith("a=msid:")) {
          parts = line.substring(7).split(" ");
          section.streamId = parts[0];
          if (parts.length > 1) section.trackId = parts[1];
        } else if (line.startsWith("a=rtpmap:")) {
          parts = line.substring(9).split("[ /]");
          if (parts.length < 3) return null;
          boolean audio = section.kind.equals("audio");
          section.rtpmap.put(Integer.valueOf(parts[0]), new RtpParameters.Codec(Integer.parseInt(parts[0]), parts[1],
              audio ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
              Integer.valueOf(parts[2]), parts.length > 3 ? Integer.valueOf(parts[3]) : audio ? 1 : null, new HashMap<>()));
        } else if (line.startsWith("a=fmtp:")) {
          parts = line.substring(7).split(" ", 2);
          RtpParameters.Codec codec = section.rtpmap.get(Integer.valueOf(parts[0]));
          if (codec == null || parts.length < 2) continue;
          for (String pair : parts[1].split(";")) {
            String[] entry = pair.trim().split("=", 2);
            if (entry.length == 2) codec.parameters.put(entry[0], entry[1]);
          }
        }
      }
      for (int i = 0; i < sdp.sections.size(); i++) {
        Section each = sdp.sections.get(i);
        if (each.mid == null) each.mid = String.valueOf(i);
        for (Integer format : each.formats) if (each.rtpmap.containsKey(format)) each.codecs.add(each.rtpmap.get(format));
      }
      return sdp;
    }
  }

  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });
  /** Callbacks gathered by the running task; touched only on the signaling thread. */
  private static final List<Runnable> OUT = new ArrayList<>();
  /** Peers by the ICE ufrag of their local description, for linking. */
  private static final Map<String, PeerConnection> BY_UFRAG = new ConcurrentHashMap<>();
  private static final AtomicInteger PORTS = new AtomicInteger(50000);
  /** Owner of the data m-line. */
  private static final Object DATA = new Object();

  final PeerConnectionFactory factory;
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<DataChannel> channels = new ArrayList<>();
  /** m-line i of the descriptions belongs to owners.get(i) and carries mids.get(i). */
  private final List<Object> owners = new ArrayList<>();
  private final List<String> mids = new ArrayList<>();
  private final List<String[]> remoteCandidates = new ArrayList<>();
  private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private final String fingerprint;
  private final int port = PORTS.getAndIncrement();
  private long sessionVersion = 2;
  private String ufrag = random(4);
  private String pwd = random(24);
  private String gathered;
  private SignalingState signaling = SignalingState.STABLE;
  private Sdp local;
  private Sdp remote;
  private Sdp stableLocal;
  private Sdp stableRemote;
  private int stableOwners;
  private boolean connected;
  private boolean sctp;
  private Boolean dtlsClient;
  private int sctpIds;
  volatile boolean closed;
  private volatile boolean disposed;
  private volatile PeerConnection linked;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    StringBuilder print = new StringBuilder();
    // Random bytes here, not the hash of any certificate, and no DTLS handshake ever checks it,
    // unlike WebRTC, whose fingerprint comes from the connection's certificate.
    for (int i = 0; i < 32; i++) print.append(i == 0 ? "" : ":").append(String.format("%02X", ThreadLocalRandom.current().nextInt(256)));
    fingerprint = print.toString();
  }

  private static String random(int length) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < length; i++) text.append(alphabet.charAt(ThreadLocalRandom.current().nextInt(alphabet.length())));
    return text.toString();
  }

  static void post(Runnable work) { SIGNALING.execute(work); }

  /** Runs the operation on the signaling thread under this peer's lock, then its callbacks. */
  private void task(Runnable operation) {
    post(() -> {
      try {
        synchronized (this) { operation.run(); }
      } finally {
        List<Runnable> callbacks = new ArrayList<>(OUT);
        OUT.clear();
        for (Runnable callback : callbacks) callback.run();
      }
    });
  }

  private static void emit(Runnable callback) { OUT.add(callback); }

  private void tell(Consumer<Observer> event) {
    if (!disposed) event.accept(observer);
  }

  private void emitTell(Consumer<Observer> event) { emit(() -> tell(event)); }

  /**
   * Posts the event on every call, even in the middle of an offer/answer exchange, whereas WebRTC
   * signals renegotiation only in the stable state and holds it back until the exchange ends.
   */
  void renegotiationNeeded() { post(() -> tell(Observer::onRenegotiationNeeded)); }

  void audioChanged() { post(factory::updateAudio); }

  static boolean isRepair(String name) {
    return name.equalsIgnoreCase("rtx") || name.equalsIgnoreCase("red") || name.equalsIgnoreCase("ulpfec") || name.equalsIgnoreCase("flexfec-03");
  }

  private static boolean sends(String direction) { return direction.equals("sendrecv") || direction.equals("sendonly"); }
  private static boolean receives(String direction) { return direction.equals("sendrecv") || direction.equals("recvonly"); }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : receive ? "recvonly" : "inactive";
  }

  private static String kind(Object owner) {
    if (owner == DATA) return "application";
    return ((RtpTransceiver) owner).type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
  }

  public SignalingState signalingState() {
    synchronized (this) { return signaling; }
  }

  /** As in WebRTC, a transceiver made for a remote offer and never used to send is reused. */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType type = track.kind().equals("audio")
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    RtpTransceiver transceiver = null;
    synchronized (this) {
      if (closed) throw new IllegalStateException("C++ addTrack failed.");
      for (RtpTransceiver candidate : transceivers) {
        if (candidate.type == type && candidate.origin.equals("remote") && candidate.sender.track() == null && !sends(candidate.current)) {
          transceiver = candidate;
          break;
        }
      }
      if (transceiver == null) {
        transceiver = new RtpTransceiver(this, type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, "track");
        transceivers.add(transceiver);
      } else if (transceiver.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) {
        transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
      } else if (transceiver.direction == RtpTransceiver.RtpTransceiverDirection.INACTIVE) {
        transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
      }
      transceiver.sender.streamIds = new ArrayList<>(streamIds);
    }
    transceiver.sender.setTrack(track, false);
    renegotiationNeeded();
    return transceiver.sender;
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
    return addTransceiver(mediaType, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver transceiver = new RtpTransceiver(this, mediaType, init.direction, "transceiver");
    synchronized (this) {
      if (closed) throw new IllegalStateException("C++ addTransceiver failed.");
      transceivers.add(transceiver);
    }
    renegotiationNeeded();
    return transceiver;
  }

  public List<RtpTransceiver> getTransceivers() {
    synchronized (this) { return new ArrayList<>(transceivers); }
  }

  /**
   * The Init argument is never read here, so negotiated channels, preset ids, ordering and
   * protocol are not honoured as in WebRTC; the id is only set when openChannels pairs the channel
   * with a twin.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(label, DataChannel.State.CONNECTING);
    boolean first;
    synchronized (this) {
      if (closed) return null;
      first = channels.isEmpty() && !owners.contains(DATA);
      channels.add(channel);
    }
    if (first) renegotiationNeeded();
    task(this::openChannels);
    return channel;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    task(() -> {
      if (closed) {
        emit(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
        return;
      }
      // As in WebRTC, OfferToReceiveAudio/Video "false" drops the receive direction of that kind.
      for (MediaConstraints.KeyValuePair pair : constraints == null ? new ArrayList<MediaConstraints.KeyValuePair>() : constraints.mandatory) {
        if (!"false".equals(pair.value) || !pair.key.startsWith("OfferToReceive")) continue;
        for (RtpTransceiver transceiver : transceivers) {
          if (!pair.key.equalsIgnoreCase("OfferToReceive" + kind(transceiver))) continue;
          if (transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV) transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
          else if (transceiver.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) transceiver.direction = RtpTransceiver.RtpTransceiverDirection.INACTIVE;
        }
      }
      SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, offer());
      emit(() -> sdpObserver.onCreateSuccess(offer));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    task(() -> {
      if (closed || remote == null || (signaling != SignalingState.HAVE_REMOTE_OFFER && signaling != SignalingState.HAVE_LOCAL_PRANSWER)) {
        emit(() -> sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer."));
        return;
      }
      SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, answer());
      emit(() -> sdpObserver.onCreateSuccess(answer));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    task(() -> {
      String error = apply(sdp, true);
      if (error != null) {
        emit(() -> sdpObserver.onSetFailure(error));
        return;
      }
      emit(sdpObserver::onSetSuccess);
      gather();
      completed();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    task(() -> {
      String error = apply(sdp, false);
      if (error != null) {
        emit(() -> sdpObserver.onSetFailure(error));
        return;
      }
      emit(sdpObserver::onSetSuccess);
      completed();
    });
  }

  /** Accepts a well-formed candidate for an m-line of the remote description. */
  public boolean addIceCandidate(IceCandidate candidate) {
    // Candidates are only kept for the remote-candidate entry of getStats; nothing connects to
    // them, unlike WebRTC, which runs connectivity checks against each added candidate.
    synchronized (this) {
      if (closed || remote == null || candidate.sdp == null) return false;
      int index = -1;
      for (int i = 0; i < remote.sections.size(); i++) if (remote.sections.get(i).mid.equals(candidate.sdpMid)) index = i;
      if (candidate.sdpMid == null && candidate.sdpMLineIndex < remote.sections.size()) index = candidate.sdpMLineIndex;
      String[] parts = candidate.sdp.replaceFirst("^a=", "").split(" ");
      if (index < 0 || parts.length < 8 || !parts[0].startsWith("candidate:") || !parts[6].equals("typ")) return false;
      remoteCandidates.add(new String[] {parts[4], parts[5], parts[2].toLowerCase(Locale.ROOT), parts[7]});
      return true;
    }
  }

  public void restartIce() {
    synchronized (this) {
      ufrag = random(4);
      pwd = random(24);
    }
    renegotiationNeeded();
  }

  /**
   * Ignores all three rates and only reports whether the connection is still open, unlike WebRTC,
   * which hands them to its native bitrate settings.
   */
  public boolean setBitrate(Integer min, Integer current, Integer max) { return !closed; }

  public void getStats(RTCStatsCollectorCallback callback) { getStats(null, callback); }

  /** With a sender, only its outbound-rtp entry and what that refers to. */
  public void getStats(RtpSender sender, RTCStatsCollectorCallback callback) {
    post(() -> {
      RTCStatsReport report;
      synchronized (this) { report = stats(sender); }
      callback.onStatsDelivered(report);
    });
  }

  public void close() {
    List<DataChannel> open;
    PeerConnection other;
    synchronized (this) {
      if (closed) return;
      closed = true;
      signaling = SignalingState.CLOSED;
      connected = false;
      open = new ArrayList<>(channels);
      other = linked;
      linked = null;
      if (local != null && local.ufrag != null) BY_UFRAG.remove(local.ufrag, this);
    }
    for (DataChannel channel : open) channel.close();
    post(() -> {
      tell(o -> o.onSignalingChange(SignalingState.CLOSED));
      tell(o -> o.onIceConnectionChange(IceConnectionState.CLOSED));
      tell(o -> o.onConnectionChange(PeerConnectionState.CLOSED));
      factory.updateAudio();
      if (other != null) other.lost(this);
    });
  }

  /**
   * Unlike WebRTC's dispose, this frees no senders, receivers or transceivers; it only closes,
   * silences further observer callbacks and removes the peer from the factory's set.
   */
  public void dispose() {
    close();
    disposed = true;
    factory.peers.remove(this);
  }

  /** The linked peer closed (signaling thread). */
  private void lost(PeerConnection gone) {
    synchronized (this) {
      if (linked != gone) return;
      linked = null;
      if (closed || !connected) return;
      connected = false;
    }
    tell(o -> o.onIceConnectionChange(IceConnectionState.DISCONNECTED));
    tell(o -> o.onConnectionChange(PeerConnectionState.DISCONNECTED));
    factory.updateAudio();
  }

  private SignalingState next(SessionDescription.Type type, boolean isLocal) {
    SignalingState offered = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState answered = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    SignalingState provisional = isLocal ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
    switch (type) {
      case OFFER: return signaling == SignalingState.STABLE || signaling == offered ? offered : null;
      case ROLLBACK: return signaling == offered ? SignalingState.STABLE : null;
      default:
        if (signaling != answered && signaling != provisional) return null;
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : provisional;
    }
  }

  /** Applies a description under the lock; returns the failure text, or null. */
  private String apply(SessionDescription description, boolean isLocal) {
    String failure = "Failed to set " + (isLocal ? "local " : "remote ") + description.type.canonicalForm() + " sdp: ";
    SignalingState next = closed ? null : next(description.type, isLocal);
    if (next == null) return failure + "Called in wrong state: " + signaling.name().toLowerCase(Locale.ROOT).replace('_', '-');
    if (description.type == SessionDescription.Type.ROLLBACK) {
      local = stableLocal;
      remote = stableRemote;
      while (owners.size() > stableOwners) {
        Object owner = owners.remove(owners.size() - 1);
        mids.remove(mids.size() - 1);
        if (owner instanceof RtpTransceiver) ((RtpTransceiver) owner).mid = null;
        if (owner instanceof RtpTransceiver && ((RtpTransceiver) owner).origin.equals("remote")) transceivers.remove(owner);
      }
      signaling(next);
      return null;
    }
    Sdp sdp;
    try {
      sdp = Sdp.parse(description.description);
    } catch (RuntimeException malformed) {
      sdp = null;
    }
    if (sdp == null) return failure + "Failed to parse SessionDescription.";
    boolean offer = description.type == SessionDescription.Type.OFFER;
    if (offer ? sdp.sections.size() < owners.size() : sdp.sections.size() != owners.size()) {
      return failure + "The order of m-lines in " + description.type.canonicalForm() + " doesn't match order in the previous description.";
    }
    boolean media = false;
    List<Object> added = new ArrayList<>();
    for (int i = 0; i < sdp.sections.size(); i++) {
      Section section = sdp.sections.get(i);
      media |= !section.rejected;
      Object owner = i < owners.size() ? owners.get(i) : null;
      if (owner == null && section.kind.equals("application")) {
        owner = owners.contains(DATA) || added.contains(DATA) ? null : DATA;
      } else if (owner == null && (section.kind.equals("audio") || section.kind.equals("video"))) {
        MediaStreamTrack.MediaType type = section.kind.equals("audio")
            ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        for (RtpTransceiver transceiver : transceivers) {
          if (transceiver.type == type && transceiver.mid == null && !added.contains(transceiver)
              && (isLocal || transceiver.origin.equals("track"))) {
            owner = transceiver;
            break;
          }
        }
        if (owner == null && !isLocal) {
          owner = new RtpTransceiver(this, type, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, "remote");
        }
      }
      if (owner == null || !kind(owner).equals(section.kind)) {
        return failure + "The m-line " + i + " (" + section.kind + ") matches no transceiver or data channel.";
      }
      if (i >= owners.size()) added.add(owner);
    }
    if (media && (sdp.ufrag == null || sdp.pwd == null)) return failure + "ICE ufrag or pwd missing.";
    for (Object owner : added) {
      owners.add(owner);
      mids.add(null);
      if (owner instanceof RtpTransceiver && !transceivers.contains(owner)) transceivers.add((RtpTransceiver) owner);
    }
    for (int i = 0; i < owners.size(); i++) {
      mids.set(i, sdp.sections.get(i).mid);
      if (owners.get(i) instanceof RtpTransceiver) ((RtpTransceiver) owners.get(i)).mid = sdp.sections.get(i).mid;
    }
    if (isLocal) {
      if (local != null && local.ufrag != null) BY_UFRAG.remove(local.ufrag, this);
      local = sdp;
      if (sdp.ufrag != null) BY_UFRAG.put(sdp.ufrag, this);
    } else {
      remote = sdp;
    }
    if (dtlsClient == null) dtlsClient = isLocal != offer;
    signaling(next);
    if (next == SignalingState.STABLE) {
      Sdp answer = isLocal ? local : remote;
      sctp = false;
      for (int i = 0; i < owners.size(); i++) {
        Section section = answer.sections.get(i);
        if (owners.get(i) == DATA) {
          sctp |= !section.rejected;
          continue;
        }
        RtpTransceiver transceiver = (RtpTransceiver) owners.get(i);
        transceiver.negotiated = section.rejected ? new ArrayList<>() : section.codecs;
        String seen = section.rejected ? "inactive" : section.direction;
        transceiver.current = isLocal ? seen : direction(receives(seen), sends(seen));
      }
      stableLocal = local;
      stableRemote = remote;
      stableOwners = owners.size();
    }
    if (!isLocal) {
      for (int i = 0; i < owners.size(); i++) {
        if (!(owners.get(i) instanceof RtpTransceiver)) continue;
        RtpTransceiver transceiver = (RtpTransceiver) owners.get(i);
        Section section = sdp.sections.get(i);
        boolean sending = !section.rejected && sends(section.direction);
        if (sending && !transceiver.remoteSending) {
          MediaStream[] streams = section.streamId == null || section.streamId.equals("-")
              ? new MediaStream[0] : new MediaStream[] {new MediaStream(section.streamId)};
          RtpReceiver receiver = transceiver.receiver;
          emitTell(o -> o.onAddTrack(receiver, streams));
        }
        transceiver.remoteSending = sending;
      }
    }
    return null;
  }

  private void signaling(SignalingState next) {
    if (signaling == next) return;
    signaling = next;
    emitTell(o -> o.onSignalingChange(next));
  }

  /** One host candidate per new local ufrag, on the first m-line in use. */
  private void gather() {
    if (local == null || local.ufrag == null || local.ufrag.equals(gathered)) return;
    for (int i = 0; i < local.sections.size(); i++) {
      Section section = local.sections.get(i);
      if (section.rejected) continue;
      gathered = local.ufrag;
      IceCandidate candidate = new IceCandidate(section.mid, i, "candidate:" + (port % 97 + 1)
          + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + gathered + " network-id 1");
      emitTell(o -> o.onIceGatheringChange(IceGatheringState.GATHERING));
      emitTell(o -> o.onIceCandidate(candidate));
      emitTell(o -> o.onIceGatheringChange(IceGatheringState.COMPLETE));
      return;
    }
  }

  private void completed() {
    if (signaling != SignalingState.STABLE || local == null || remote == null || closed) return;
    if (!connected) {
      connected = true;
      emitTell(o -> o.onIceConnectionChange(IceConnectionState.CHECKING));
      emitTell(o -> o.onConnectionChange(PeerConnectionState.CONNECTING));
      emitTell(o -> o.onIceConnectionChange(IceConnectionState.CONNECTED));
      emitTell(o -> o.onConnectionChange(PeerConnectionState.CONNECTED));
      emit(factory::updateAudio);
    }
    PeerConnection other = remote.ufrag == null ? null : BY_UFRAG.get(remote.ufrag);
    if (other != null && other != this && other != linked) {
      synchronized (other) {
        if (!other.closed && other.connected && other.remote != null && Objects.equals(other.remote.ufrag, local.ufrag)) {
          linked = other;
          other.linked = this;
          other.openChannels();
        }
      }
    }
    openChannels();
  }

  /** Opens the unopened channels with twins on the linked peer (signaling thread, under lock). */
  private void openChannels() {
    PeerConnection other = linked;
    if (other == null || !sctp || closed) return;
    for (DataChannel channel : channels) {
      if (!channel.unpaired()) continue;
      DataChannel twin = new DataChannel(channel.label(), DataChannel.State.OPEN);
      synchronized (other) { other.channels.add(twin); }
      channel.pair(twin, 2 * sctpIds++ + (Boolean.TRUE.equals(dtlsClient) ? 0 : 1));
      emit(channel::stateChanged);
      emit(() -> other.tell(o -> o.onDataChannel(twin)));
    }
  }

  /** A frame the sender of this transceiver saw goes to the linked peer's matching receiver. */
  void forward(RtpTransceiver transceiver, VideoFrame frame) {
    PeerConnection other = linked;
    String mid;
    synchronized (this) {
      if (other == null || !connected || !sends(transceiver.current) || !transceiver.sender.active()) return;
      mid = transceiver.mid;
    }
    RtpReceiver receiver = null;
    synchronized (other) {
      for (RtpTransceiver each : other.transceivers) if (mid.equals(each.mid) && receives(each.current)) receiver = each.receiver;
    }
    if (receiver != null) receiver.deliver(frame);
  }

  /** Whether this peer now sends (or receives) audio, for the audio device module. */
  synchronized boolean audio(boolean send) {
    if (!connected) return false;
    for (RtpTransceiver transceiver : transceivers) {
      if (transceiver.type != MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) continue;
      if (send ? sends(transceiver.current) && transceiver.sender.track() != null
          : receives(transceiver.current) && transceiver.remoteSending) return true;
    }
    return false;
  }

  private String offer() {
    List<Object> order = new ArrayList<>(owners);
    for (RtpTransceiver transceiver : transceivers) if (!order.contains(transceiver)) order.add(transceiver);
    if (!channels.isEmpty() && !order.contains(DATA)) order.add(DATA);
    Set<String> used = new HashSet<>(mids);
    int next = 0;
    List<Section> sections = new ArrayList<>();
    for (int i = 0; i < order.size(); i++) {
      Object owner = order.get(i);
      Section section = new Section(kind(owner), false);
      if (i < mids.size()) {
        section.mid = mids.get(i);
      } else {
        while (used.contains(String.valueOf(next))) next++;
        section.mid = String.valueOf(next);
        used.add(section.mid);
      }
      if (owner instanceof RtpTransceiver) {
        RtpTransceiver transceiver = (RtpTransceiver) owner;
        section.direction = transceiver.sdpDirection();
        section.codecs = offerCodecs(transceiver);
        section.rejected = section.codecs.isEmpty() || transceiver.direction == RtpTransceiver.RtpTransceiverDirection.STOPPED;
        msid(section, transceiver);
      }
      sections.add(section);
    }
    return write(sections, "actpass");
  }

  /** Mirrors the remote offer's m-lines. */
  private String answer() {
    List<Section> sections = new ArrayList<>();
    for (int i = 0; i < remote.sections.size(); i++) {
      Section theirs = remote.sections.get(i);
      Section section = new Section(theirs.kind, theirs.rejected);
      section.mid = theirs.mid;
      if (owners.get(i) instanceof RtpTransceiver && !theirs.rejected) {
        RtpTransceiver transceiver = (RtpTransceiver) owners.get(i);
        String mine = transceiver.sdpDirection();
        boolean send = sends(mine) && receives(theirs.direction);
        section.direction = direction(send, receives(mine) && sends(theirs.direction));
        section.codecs = answerCodecs(transceiver, theirs, send);
        section.rejected = section.codecs.isEmpty();
        msid(section, transceiver);
      }
      if (section.rejected && section.codecs.isEmpty()) section.codecs = theirs.codecs;
      sections.add(section);
    }
    return write(sections, "active");
  }

  private static void msid(Section section, RtpTransceiver transceiver) {
    MediaStreamTrack track = transceiver.sender.track();
    if (track == null) return;
    section.trackId = track.id();
    section.streamId = transceiver.sender.streamIds.isEmpty() ? "-" : transceiver.sender.streamIds.get(0);
  }

  /** The preferred (or else the factory's) codecs, each media codec with its own rtx. */
  private List<RtpParameters.Codec> offerCodecs(RtpTransceiver transceiver) {
    List<RtpCapabilities.CodecCapability> capabilities = !transceiver.preferences.isEmpty() ? transceiver.preferences
        : factory.capabilities(transceiver.type, sends(transceiver.sdpDirection())).codecs;
    List<RtpParameters.Codec> codecs = new ArrayList<>();
    boolean rtx = false;
    for (RtpCapabilities.CodecCapability capability : capabilities) {
      if (capability.name.equalsIgnoreCase("rtx")) rtx = true;
      else codecs.add(new RtpParameters.Codec(capability.preferredPayloadType, capability.name, transceiver.type,
          capability.clockRate, capability.numChannels, new HashMap<>(capability.parameters)));
    }
    int payloadType = 96;
    for (RtpParameters.Codec codec : codecs) payloadType = Math.max(payloadType, codec.payloadType + 1);
    for (int i = 0, count = codecs.size(); rtx && i < count; i++) {
      RtpParameters.Codec codec = codecs.get(i);
      if (isRepair(codec.name)) continue;
      Map<String, String> apt = new HashMap<>();
      apt.put("apt", String.valueOf(codec.payloadType));
      codecs.add(new RtpParameters.Codec(payloadType++, "rtx", transceiver.type, codec.clockRate, null, apt));
    }
    return codecs;
  }

  /** The remote offer's codecs this side supports, with the remote payload types. */
  private List<RtpParameters.Codec> answerCodecs(RtpTransceiver transceiver, Section theirs, boolean send) {
    List<RtpCapabilities.CodecCapability> capabilities = !transceiver.preferences.isEmpty() ? transceiver.preferences
        : factory.capabilities(transceiver.type, send).codecs;
    List<RtpParameters.Codec> codecs = new ArrayList<>();
    Set<String> kept = new HashSet<>();
    boolean rtx = false;
    boolean media = false;
    for (RtpCapabilities.CodecCapability capability : capabilities) rtx |= capability.name.equalsIgnoreCase("rtx");
    for (RtpParameters.Codec codec : theirs.codecs) {
      for (RtpCapabilities.CodecCapability capability : capabilities) {
        if (!codec.name.equalsIgnoreCase("rtx") && capability.name.equalsIgnoreCase(codec.name) && Objects.equals(capability.clockRate, codec.clockRate)) {
          codecs.add(codec);
          kept.add(String.valueOf(codec.payloadType));
          media |= !isRepair(codec.name);
          break;
        }
      }
    }
    for (RtpParameters.Codec codec : theirs.codecs) {
      if (rtx && codec.name.equalsIgnoreCase("rtx") && kept.contains(codec.parameters.get("apt"))) codecs.add(codec);
    }
    return media ? codecs : new ArrayList<>();
  }

  private String write(List<Section> sections, String setup) {
    StringBuilder text = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++)
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    List<String> bundle = new ArrayList<>();
    for (Section section : sections) if (!section.rejected) bundle.add(section.mid);
    if (!bundle.isEmpty()) text.append("a=group:BUNDLE ").append(String.join(" ", bundle)).append("\r\n");
    text.append("a=extmap-allow-mixed\r\na=msid-semantic: WMS\r\n");
    for (Section section : sections) {
      boolean data = section.kind.equals("application");
      text.append("m=").append(section.kind).append(section.rejected ? " 0 " : " 9 ")
          .append(data ? "UDP/DTLS/SCTP webrtc-datachannel" : "UDP/TLS/RTP/SAVPF");
      if (!data) for (RtpParameters.Codec codec : section.codecs) text.append(' ').append(codec.payloadType);
      if (!data && section.codecs.isEmpty()) text.append(" 0");
      text.append("\r\nc=IN IP4 0.0.0.0\r\n");
      if (!data) text.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
      text.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
          .append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint)
          .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(section.mid).append("\r\n");
      if (data) {
        text.append("a=sctp-port:5000\r\na=max-message-size:262144\r\n");
        continue;
      }
      text.append("a=").append(section.rejected ? "inactive" : section.direction).append("\r\n");
      if (section.trackId != null) text.append("a=msid:").append(section.streamId).append(' ').append(section.trackId).append("\r\n");
      text.append("a=rtcp-mux\r\na=rtcp-rsize\r\n");
      for (RtpParameters.Codec codec : section.codecs) {
        text.append("a=rtpmap:").append(codec.payloadType).append(' ').append(codec.name).append('/').append(codec.clockRate);
        if (codec.numChannels != null && codec.numChannels > 1) text.append('/').append(codec.numChannels);
        text.append("\r\n");
        if (codec.parameters.isEmpty()) continue;
        List<String> fmtp = new ArrayList<>();
        for (Map.Entry<String, String> entry : new TreeMap<>(codec.parameters).entrySet()) fmtp.add(entry.getKey() + "=" + entry.getValue());
        text.append("a=fmtp:").append(codec.payloadType).append(' ').append(String.join(";", fmtp)).append("\r\n");
      }
    }
    return text.toString();
  }

  private static void put(Map<String, RTCStats> report, long now, String type, String id, Object... members) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (int i = 0; i + 1 < members.length; i += 2) if (members[i + 1] != null) values.put((String) members[i], members[i + 1]);
    report.put(id, new RTCStats(now, type, id, values));
  }

  /** What the stand-in knows: candidates, data channel counters, codecs and frames seen. */
  private RTCStatsReport stats(RtpSender only) {
    long now = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> report = new LinkedHashMap<>();
    long sent = 0;
    long received = 0;
    int opened = 0;
    int closedChannels = 0;
    for (int i = 0; i < channels.size(); i++) {
      DataChannel channel = channels.get(i);
      synchronized (channel) {
        sent += channel.bytesSent;
        received += channel.bytesReceived;
        opened += channel.opened ? 1 : 0;
        closedChannels += channel.state() == DataChannel.State.CLOSED ? 1 : 0;
        if (only == null) put(report, now, "data-channel", "D" + i, "label", channel.label(), "protocol", "",
            "dataChannelIdentifier", channel.id(), "state", channel.state().name().toLowerCase(Locale.ROOT),
            "messagesSent", channel.messagesSent, "bytesSent", channel.bytesSent,
            "messagesReceived", channel.messagesReceived, "bytesReceived", channel.bytesReceived);
      }
    }
    if (only == null) put(report, now, "peer-connection", "P", "dataChannelsOpened", opened, "dataChannelsClosed", closedChannels);
    String pair = null;
    PeerConnection other = linked;
    String[] peer = !remoteCandidates.isEmpty() ? remoteCandidates.get(0)
        : other != null ? new String[] {"127.0.0.1", String.valueOf(other.port), "udp", "host"} : null;
    if (gathered != null) {
      put(report, now, "local-candidate", "I" + port, "transportId", "T01", "address", "127.0.0.1", "port", port,
          "protocol", "udp", "candidateType", "host", "priority", 2122260223L);
      if (peer != null) {
        put(report, now, "remote-candidate", "R" + peer[0] + "_" + peer[1], "transportId", "T01", "address", peer[0],
            "port", Integer.valueOf(peer[1]), "protocol", peer[2], "candidateType", peer[3]);
        if (connected) {
          pair = "CP" + port + "_" + peer[0] + "_" + peer[1];
          put(report, now, "candidate-pair", pair, "transportId", "T01", "localCandidateId", "I" + port,
              "remoteCandidateId", "R" + peer[0] + "_" + peer[1], "state", "succeeded", "nominated", true,
              "bytesSent", sent, "bytesReceived", received);
        }
      }
    }
    put(report, now, "transport", "T01", "bytesSent", sent, "bytesReceived", received,
        "dtlsState", connected ? "connected" : "new", "iceState", connected ? "connected" : "new",
        "selectedCandidatePairId", pair, "iceLocalUsernameFragment", local == null ? null : local.ufrag);
    for (RtpTransceiver transceiver : transceivers) {
      if (transceiver.mid == null || (only != null && transceiver.sender != only)) continue;
      String kind = kind(transceiver);
      String codecId = null;
      for (RtpParameters.Codec codec : transceiver.negotiated) {
        String id = "CT01_" + transceiver.mid + "_" + codec.payloadType;
        if (codecId == null && !isRepair(codec.name)) codecId = id;
        List<String> fmtp = new ArrayList<>();
        for (Map.Entry<String, String> entry : new TreeMap<>(codec.parameters).entrySet()) fmtp.add(entry.getKey() + "=" + entry.getValue());
        put(report, now, "codec", id, "transportId", "T01", "payloadType", codec.payloadType, "mimeType", kind + "/" + codec.name,
            "clockRate", codec.clockRate, "channels", codec.numChannels, "sdpFmtpLine", String.join(";", fmtp));
      }
      boolean video = transceiver.type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      if (sends(transceiver.current)) {
        RtpSender sender = transceiver.sender;
        synchronized (sender) {
          put(report, now, "outbound-rtp", "OT01" + kind.charAt(0) + sender.ssrc, "kind", kind, "mediaType", kind,
              "ssrc", sender.ssrc, "transportId", "T01", "codecId", codecId, "mid", transceiver.mid, "active", sender.active(),
              "framesSent", video ? sender.frames : null, "framesEncoded", video ? sender.frames : null,
              "frameWidth", video && sender.frames > 0 ? sender.frameWidth : null,
              "frameHeight", video && sender.frames > 0 ? sender.frameHeight : null);
        }
      }
      if (only == null && receives(transceiver.current) && transceiver.remoteSending) {
        RtpReceiver receiver = transceiver.receiver;
        synchronized (receiver) {
          put(report, now, "inbound-rtp", "IT01" + kind.charAt(0) + receiver.ssrc, "kind", kind, "mediaType", kind,
              "ssrc", receiver.ssrc, "transportId", "T01", "codecId", codecId, "mid", transceiver.mid,
              "trackIdentifier", receiver.track().id(), "framesReceived", video ? receiver.frames : null,
              "frameWidth", video && receiver.frames > 0 ? receiver.frameWidth : null,
              "frameHeight", video && receiver.frames > 0 ? receiver.frameHeight : null);
        }
      }
    }
    return new RTCStatsReport(now, report);
  }
}
