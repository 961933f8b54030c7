/*
 * Moves NativeCallSession.Listener events from whatever thread raises them onto the Android main
 * thread and into the currently attached endpoint. Each post captures the attachment epoch;
 * peer-scoped posts also capture the peer epoch and the peer's queue object. At run time the event
 * is dropped if any of these changed, so events meant for a detached endpoint or a replaced peer
 * never reach a new one. Data messages are also bounded per peer by a message count and a byte
 * budget, and an overflow is reported once per episode and passed to onDataOverflow. withPeer sets
 * a thread-local peer, so events raised inside it are attributed to that peer instead of
 * currentPeerId.
 */
package work.unjargon.aegis;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

final class NativeCallEventDispatcher implements NativeCallSession.Listener {
  /**
   * Per-peer cap on data messages posted but not yet delivered.
   */
  private static final int MAX_QUEUED_DATA_MESSAGES = 256;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Supplier<String> currentPeerId;
  private final Consumer<String> onDataOverflow;
  private volatile NativeCallSession.Listener endpoint;
  /**
   * Bumped by attach and detach; posts made under an older value are discarded.
   */
  private final AtomicLong epoch = new AtomicLong();
  /**
   * Bumped by peerChanged(), which discards every pending peer-scoped post.
   */
  private final AtomicLong peerEpoch = new AtomicLong();
  private final ConcurrentHashMap<String, PeerQueue> peerQueues =
    new ConcurrentHashMap<>();
  private final ThreadLocal<String> deliveringPeer = new ThreadLocal<>();

  NativeCallEventDispatcher(
    Supplier<String> currentPeerId,
    Consumer<String> onDataOverflow) {
    this.currentPeerId = currentPeerId;
    this.onDataOverflow = onDataOverflow;
  }

  /**
   * Per-peer accounting. Its object identity is also checked on delivery, so a removed and
   * recreated queue does not match older posts.
   */
  private static final class PeerQueue {
    final AtomicInteger queuedDataBytes = new AtomicInteger();
    final AtomicInteger queuedDataMessages = new AtomicInteger();
    final AtomicBoolean overflowLatched = new AtomicBoolean();
    final AtomicBoolean overflowClosedObserved = new AtomicBoolean();
  }

  // The peer this delivery acts for: the one set by withPeer on this
  // thread, else the current peer.
  private String eventPeer() {
    String attributed = deliveringPeer.get();
    return attributed != null ? attributed : currentPeerId.get();
  }

  private PeerQueue peerQueue(String id) {
    return peerQueues.computeIfAbsent(id, key -> new PeerQueue());
  }

  @Override
  public void withPeer(String peerId, Runnable dispatch) {
    // Saves and restores the previous peer so calls can nest. The thread-local is removed when
    // there was none, so no value lingers on the thread.
    String previous = deliveringPeer.get();
    deliveringPeer.set(peerId);
    try {
      dispatch.run();
    } finally {
      if (previous == null) {
        deliveringPeer.remove();
      } else {
        deliveringPeer.set(previous);
      }
    }
  }

  long attach(NativeCallSession.Listener next) {
    if (next == null) throw new IllegalArgumentException("native-listener-missing");
    endpoint = next;
    // Returns the new epoch; anything posted before this attach is dropped.
    return epoch.incrementAndGet();
  }

  void detach() {
    endpoint = null;
    epoch.incrementAndGet();
  }

  private void dispatch(
    Consumer<NativeCallSession.Listener> event,
    boolean peerScoped) {
    final long attachment = epoch.get();
    final long peers = peerEpoch.get();
    // Events that are not peer-scoped use an empty id and no queue, so only the attachment epoch
    // guards them.
    final String peerId = peerScoped ? eventPeer() : "";
    final PeerQueue queue = peerScoped ? peerQueue(peerId) : null;
    main.post(() -> {
      NativeCallSession.Listener current = endpoint;
      if (current == null || epoch.get() != attachment) return;
      // Compares the queue by identity. After peerChanged(peerId), a fresh queue is made for the
      // next event, so older posts see a different object and are dropped.
      if (peerScoped && (peerEpoch.get() != peers || peerQueues.get(peerId) != queue)) {
        return;
      }
      if (peerScoped) {
        // Delivered inside the endpoint's own withPeer, so the endpoint knows which peer the event
        // belongs to.
        current.withPeer(peerId, () -> event.accept(current));
      } else {
        event.accept(current);
      }
    });
  }

  @Override
  public void peerChanged() {
    peerEpoch.incrementAndGet();
    // Invalidates every pending peer-scoped delivery and its accounting.
    peerQueues.clear();
  }

  @Override
  public void peerChanged(String peerId) {
    // The data budget is kept per peer; drop this peer's accounting.
    peerQueues.remove(peerId);
  }

  private boolean reserveData(int length, PeerQueue queue) {
    // A negative length, or one larger than the whole byte budget, is refused before any slot is
    // taken.
    if (length < 0 || length > NativeCallPeer.MAX_BUFFERED_BYTES) return false;
    // The message slot is reserved with a compare-and-set loop first. If the byte reservation then
    // fails, the slot is given back, so both counters stay in step.
    while (true) {
      final int current = queue.queuedDataMessages.get();
      if (current >= MAX_QUEUED_DATA_MESSAGES) return false;
      if (queue.queuedDataMessages.compareAndSet(current, current + 1)) break;
    }
    while (true) {
      final int current = queue.queuedDataBytes.get();
      // Written as current > MAX - length rather than current + length > MAX, so the sum cannot
      // overflow int.
      if (current > NativeCallPeer.MAX_BUFFERED_BYTES - length) {
        // The byte reservation failed; release the message slot.
        queue.queuedDataMessages.decrementAndGet();
        return false;
      }
      if (queue.queuedDataBytes.compareAndSet(current, current + length)) return true;
    }
  }

  private void releaseData(int length, PeerQueue queue) {
    queue.queuedDataBytes.addAndGet(-length);
    queue.queuedDataMessages.decrementAndGet();
  }

  private void reportDataOverflow(String peerId, PeerQueue queue) {
    // One latched report per overflow episode, so repeated drops do
    // not flood the main thread.
    if (!queue.overflowLatched.compareAndSet(false, true)) return;
    // The report is posted under the same epoch and queue checks as ordinary events.
    final long attachment = epoch.get();
    final long peers = peerEpoch.get();
    main.post(() -> {
      NativeCallSession.Listener current = endpoint;
      if (current == null
        || epoch.get() != attachment
        || peerEpoch.get() != peers
        || peerQueues.get(peerId) != queue) {
        return;
      }
      try {
        current.withPeer(
          peerId,
          () -> current.error("native-page-data-overflow"));
      } finally {
        // The overflow handler runs even if the endpoint's error callback throws.
        onDataOverflow.accept(peerId);
      }
    });
  }

  @Override
  public void candidate(IceCandidate value) {
    dispatch(listener -> listener.candidate(value), true);
  }

  @Override
  public void connection(PeerConnection.PeerConnectionState state) {
    dispatch(listener -> listener.connection(state), true);
  }

  @Override
  public void track(MediaStreamTrack value) {
    dispatch(listener -> listener.track(value), true);
  }

  @Override
  public void dataState(DataChannel.State state, long bufferedAmount) {
    // Latch cycle: an overflow sets the latch, a CLOSED state while latched is remembered, and the
    // next OPEN clears both, so the next overflow is reported again. An OPEN without a prior
    // CLOSED keeps the latch set.
    PeerQueue queue = peerQueue(eventPeer());
    // An overflow episode ends only once the channel has closed and
    // then reopened.
    if (state == DataChannel.State.CLOSED && queue.overflowLatched.get()) {
      queue.overflowClosedObserved.set(true);
    }
    if (state == DataChannel.State.OPEN && queue.overflowClosedObserved.getAndSet(false)) {
      queue.overflowLatched.set(false);
    }
    dispatch(
      listener -> listener.dataState(state, bufferedAmount),
      true);
  }

  @Override
  public void message(byte[] value, boolean binary) {
    // Byte and count accounting is reserved before cloning and
    // released once the posted delivery runs or the post fails.
    final String peerId = eventPeer();
    final PeerQueue queue = peerQueue(peerId);
    final int length = value.length;
    if (!reserveData(length, queue)) {
      reportDataOverflow(peerId, queue);
      return;
    }
    final byte[] bytes;
    try {
      // Copied so the caller may reuse its buffer once this returns.
      bytes = value.clone();
    } catch (Throwable failure) {
      releaseData(length, queue);
      // The reservation is returned before the failure propagates, so the budget does not leak.
      throw failure;
    }
    final long attachment = epoch.get();
    final long peers = peerEpoch.get();
    // post returns false when the main looper is exiting. In that case the runnable never runs, so
    // the reservation is released here instead.
    final boolean posted = main.post(() -> {
      try {
        NativeCallSession.Listener current = endpoint;
        if (current != null
          && epoch.get() == attachment
          && peerEpoch.get() == peers
          && peerQueues.get(peerId) == queue) {
          current.withPeer(peerId, () -> current.message(bytes, binary));
        }
      } finally {
        // Released in finally, whether the message was delivered, dropped as stale, or the
        // callback threw.
        releaseData(length, queue);
      }
    });
    if (!posted) releaseData(length, queue);
  }

  @Override
  public void error(String message) {
    dispatch(listener -> listener.error(message), true);
  }

  @Override
  public void signaling(PeerConnection.SignalingState state) {
    dispatch(listener -> listener.signaling(state), true);
  }

  @Override
  public void gathering(PeerConnection.IceGatheringState state) {
    dispatch(listener -> listener.gathering(state), true);
  }

  @Override
  public void ice(PeerConnection.IceConnectionState state) {
    dispatch(listener -> listener.ice(state), true);
  }

  @Override
  public void media(String event, JSONObject payload) {
    // Not tied to a peer; per-peer events go through peerMedia.
    dispatch(listener -> listener.media(event, payload), false);
  }

  @Override
  public void peerMedia(String event, JSONObject payload) {
    dispatch(listener -> listener.peerMedia(event, payload), true);
  }
}
