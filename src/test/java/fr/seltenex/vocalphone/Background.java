package fr.seltenex.vocalphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tests' one hold on AndroidAnnotations' background tasks: track() runs them on daemon threads
 * while counting those not yet ended, settle() waits for them and runs what they post to the main thread.
 */
public final class Background {

    private static final long TIMEOUT_NANOS = 60_000_000_000L;
    private static ExecutorService pool;
    /** The tasks submitted since the last track() and not yet ended; each track() starts a new count. */
    private static volatile AtomicInteger running = new AtomicInteger();

    private Background() {
    }

    /** Installs the counting executor; call it before the test can start any background task. */
    public static synchronized void track() {
        if (pool == null) {
            pool = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "background-task");
                thread.setDaemon(true);
                return thread;
            });
        }
        AtomicInteger count = new AtomicInteger();
        running = count;
        ExecutorService threads = pool;
        BackgroundExecutor.setExecutor(r -> {
            count.incrementAndGet();
            try {
                threads.execute(() -> {
                    try {
                        r.run();
                    } finally {
                        count.decrementAndGet();
                    }
                });
            } catch (RuntimeException e) {
                count.decrementAndGet();
                throw e;
            }
        });
    }

    /** Idles the main looper and waits for the tracked tasks until neither has anything left. */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + TIMEOUT_NANOS;
        do {
            main.idle();
            while (running.get() > 0) {
                if (System.nanoTime() - end > 0) throw new AssertionError("background work still running after 60 s");
                Thread.sleep(5);
            }
            main.idle();
            if (System.nanoTime() - end > 0) throw new AssertionError("background work still running after 60 s");
        } while (running.get() > 0 || !main.isIdle());
    }
}
