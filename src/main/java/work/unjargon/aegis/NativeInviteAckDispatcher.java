/*
 * Runs acknowledgement actions on a bounded worker pool and ends each dispatch either in the
 * action completing or in its rejection callback. A single scheduler thread enforces a deadline
 * for each dispatch. The deadline, the worker task and the submission path of one dispatch share a
 * settled flag, so the callback fires at most once.
 */
package work.unjargon.aegis;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class NativeInviteAckDispatcher {
    private final ThreadPoolExecutor workers;
    private final ScheduledThreadPoolExecutor deadlines;
    private final long deadlineMillis;

    NativeInviteAckDispatcher(int workers, int queued, long deadlineMillis) {
        if (workers < 1 || queued < 1 || deadlineMillis < 1) {
            throw new IllegalArgumentException("invalid acknowledgement dispatch bounds");
        }
        this.deadlineMillis = deadlineMillis;
        // Fixed-size pool whose queue holds at most queued tasks; when all threads are busy and
        // the queue is full, execute throws RejectedExecutionException under the default abort
        // policy.
        this.workers = new ThreadPoolExecutor(
                workers,
                workers,
                15L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queued)
        );
        // Lets even core threads exit after 15 idle seconds.
        this.workers.allowCoreThreadTimeOut(true);
        deadlines = new ScheduledThreadPoolExecutor(1);
        // Cancelled deadlines leave the scheduler queue at once instead of waiting out their
        // delay.
        deadlines.setRemoveOnCancelPolicy(true);
    }

    void dispatch(Runnable action, Runnable onRejected) {
        // onRejected runs at most once, whichever comes first: the deadline, an action that
        // throws or a refused submission. An action that completes settles without it.
        AtomicBoolean settled = new AtomicBoolean();
        Runnable reject = () -> {
            if (settled.compareAndSet(false, true)) {
                onRejected.run();
            }
        };
        // The deadline is scheduled before the task exists, so it may fire while this is still
        // empty and then only rejects.
        AtomicReference<FutureTask<?>> taskReference = new AtomicReference<>();
        ScheduledFuture<?> deadline = deadlines.schedule(() -> {
            FutureTask<?> task = taskReference.get();
            if (task != null) {
                // Interrupts a running action, or pulls a still-queued one from the pool so it
                // never starts.
                task.cancel(true);
                workers.remove(task);
            }
            reject.run();
        }, deadlineMillis, TimeUnit.MILLISECONDS);
        FutureTask<?> task = new FutureTask<>(() -> {
            try {
                // Skips the action when the deadline has already settled this dispatch.
                if (!settled.get()) {
                    action.run();
                    settled.set(true);
                }
            } finally {
                deadline.cancel(false);
                // After a completed action this is a no-op; after one that throws, settled is
                // still false, so onRejected runs.
                reject.run();
            }
        }, null);
        taskReference.set(task);
        try {
            workers.execute(task);
        } catch (RejectedExecutionException ignored) {
            task.cancel(false);
            deadline.cancel(false);
            reject.run();
        }
    }

    void shutdown() {
        // Tasks still queued and deadlines still pending are dropped without running, so their
        // onRejected calls do not happen.
        workers.shutdownNow();
        deadlines.shutdownNow();
    }
}
