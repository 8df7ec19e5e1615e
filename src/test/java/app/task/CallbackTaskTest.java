/*
 * Schedules a CallbackTask with no delay on a queue from OkHttp's TaskRunner and checks its action
 * runs exactly once. The latch waits for the run, then idleLatch waits for the queue to empty, so
 * a second run would be counted before the assertion.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

public class CallbackTaskTest {

    @Test
    public void runsItsActionOnceOnATaskQueue() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch ran = new CountDownLatch(1);
        TaskQueue queue = TaskRunner.INSTANCE.newQueue();

        queue.schedule(new CallbackTask("hm1-callback", true, () -> {
            runs.incrementAndGet();
            ran.countDown();
            // The action is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        }), 0L);

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(queue.idleLatch().await(5, TimeUnit.SECONDS));
        assertEquals(1, runs.get());
    }
}
