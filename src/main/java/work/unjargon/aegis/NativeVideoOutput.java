/*
 * Fans out frames from one source to an observer and any number of subscriber sinks, each
 * removable through its Binding. Subscribers are kept in a list, and a copied array is rebuilt on
 * every change so onFrame iterates a snapshot. Delivery happens under the object monitor, so
 * subscribe, close and setPaused wait while a frame is being delivered.
 */
package work.unjargon.aegis;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * VideoSink that forwards each frame to an observer and to subscribed sinks.
 * Pause, close, and sink delivery are serialized so a closed binding receives
 * no further frames.
 */
final class NativeVideoOutput implements VideoSink, AutoCloseable {
    interface Binding extends AutoCloseable {
        @Override void close();
    }

    private final VideoSink observer;
    private final List<Subscriber> subscribers = new ArrayList<>();
    private Subscriber[] delivery = new Subscriber[0];
    private boolean paused;
    private boolean closed;

    NativeVideoOutput(VideoSink observer) { this.observer = observer; }

    synchronized void setPaused(boolean value) { paused = value; }

    synchronized Binding subscribe(VideoSink sink) {
        if (closed) throw new IllegalStateException("native-video-output-retired");
        if (sink == null) throw new IllegalArgumentException("native-video-output-sink");
        final Subscriber subscriber = new Subscriber(sink);
        subscribers.add(subscriber);
        delivery = subscribers.toArray(new Subscriber[0]);
        return subscriber;
    }

    @Override public synchronized void onFrame(VideoFrame frame) {
        if (closed || paused) return;
        observer.onFrame(frame);
        for (Subscriber subscriber : delivery) {
            // A sink may close the whole output during delivery, since the monitor is reentrant on
            // the same thread, so closed is rechecked before each subscriber.
            if (closed) return;
            if (subscriber.active) subscriber.sink.onFrame(frame);
        }
    }

    @Override public synchronized void close() {
        // After close, subscribe throws and frames are dropped. An existing binding can still be
        // closed; its remove simply finds nothing.
        closed = true;
        subscribers.clear();
        delivery = new Subscriber[0];
    }

    private final class Subscriber implements Binding {
        private final VideoSink sink;
        private boolean active = true;

        Subscriber(VideoSink sink) { this.sink = sink; }

        @Override public void close() {
            synchronized (NativeVideoOutput.this) {
                if (!active) return;
                active = false;
                if (subscribers.remove(this)) {
                    delivery = subscribers.toArray(new Subscriber[0]);
                }
            }
        }
    }
}
