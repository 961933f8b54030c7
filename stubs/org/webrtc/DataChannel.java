// Stand-in for WebRTC's org.webrtc.DataChannel. A channel opens once its PeerConnection is linked
// to another stand-in PeerConnection (see there), which gets the twin channel; send() then hands
// a copy of the message to the twin's observer on the signaling thread.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
  /**
   * Only four options exist here; WebRTC's Init also has protocol and id fields, so code that sets
   * those does not compile against this stub.
   */
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1;
    public int maxRetransmits = -1;
    public boolean negotiated;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final String label;
  private final List<Buffer> received = new ArrayList<>();
  private volatile Observer observer;
  private int id = -1;
  private State state;
  private long buffered;
  private DataChannel twin;
  long messagesSent;
  long bytesSent;
  long messagesReceived;
  long bytesReceived;
  boolean opened;

  DataChannel(String label, State state) {
    this.label = label;
    this.state = state;
    opened = state == State.OPEN;
  }

  public String label() { return label; }
  public synchronized int id() { return id; }
  public synchronized State state() { return state; }
  public synchronized long bufferedAmount() { return buffered; }

  public void registerObserver(Observer observer) {
    this.observer = observer;
    PeerConnection.post(this::drain);
  }

  public void unregisterObserver() { observer = null; }

  public boolean send(Buffer buffer) {
    byte[] bytes = new byte[buffer.data.remaining()];
    buffer.data.get(bytes);
    synchronized (this) {
      if (state != State.OPEN) return false;
      buffered += bytes.length;
      messagesSent++;
      bytesSent += bytes.length;
    }
    PeerConnection.post(() -> {
      DataChannel other;
      long previous;
      synchronized (this) { other = twin; }
      if (other != null) other.receive(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
      synchronized (this) {
        previous = buffered;
        buffered -= bytes.length;
      }
      Observer current = observer;
      if (current != null) current.onBufferedAmountChange(previous);
    });
    return true;
  }

  public void close() {
    synchronized (this) {
      if (state == State.CLOSING || state == State.CLOSED) return;
      state = State.CLOSING;
    }
    PeerConnection.post(() -> {
      stateChanged();
      closed();
    });
  }

  /**
   * Only forgets the observer and the channel keeps working; WebRTC's dispose frees the native
   * channel, and its other methods then throw IllegalStateException.
   */
  public void dispose() { observer = null; }

  /** Opens this channel with its twin on the linked peer (signaling thread). */
  void pair(DataChannel other, int sctpId) {
    synchronized (this) {
      twin = other;
      id = sctpId;
      state = State.OPEN;
      opened = true;
    }
    synchronized (other) {
      other.twin = this;
      other.id = sctpId;
    }
  }

  synchronized boolean unpaired() { return twin == null && state == State.CONNECTING; }

  void stateChanged() {
    Observer current = observer;
    if (current != null) current.onStateChange();
  }

  private void closed() {
    DataChannel other;
    synchronized (this) {
      state = State.CLOSED;
      other = twin;
      twin = null;
    }
    stateChanged();
    if (other == null) return;
    synchronized (other) {
      if (other.state == State.CLOSING || other.state == State.CLOSED) return;
      other.state = State.CLOSING;
    }
    other.stateChanged();
    other.closed();
  }

  private void receive(Buffer message) {
    synchronized (this) {
      if (state != State.OPEN) return;
      messagesReceived++;
      bytesReceived += message.data.remaining();
      received.add(message);
    }
    drain();
  }

  private void drain() {
    while (true) {
      Observer current = observer;
      Buffer message;
      synchronized (this) {
        if (current == null || received.isEmpty()) return;
        message = received.remove(0);
      }
      current.onMessage(message);
    }
  }
}
