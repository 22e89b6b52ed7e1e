package fr.seltenex.vocalphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import org.androidannotations.api.BackgroundExecutor;

/** Awaits AndroidAnnotations' background tasks and runs what they post to the main thread. */
final class Background {

    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        long end = System.nanoTime() + 30_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
                if (System.nanoTime() > end) throw new AssertionError("background work still running");
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (pool.getCompletedTaskCount() < pool.getTaskCount());
    }
}
