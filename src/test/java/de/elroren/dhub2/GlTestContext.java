/*
 * Starts one libGDX Lwjgl3 application on a daemon thread, once per JVM, and lets tests run code
 * on its render thread. start() launches it and blocks on a latch that create() or a startup
 * failure releases. It throws if neither happens within 60 seconds or if startup failed. run()
 * wraps a test body in a FutureTask, posts it to Gdx.app, waits up to 120 seconds and rethrows the
 * body's own failure. The thread, latch and failure are static, so every drawing test shares the
 * same window.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * One real libGDX window (a GL context) shared by the tests that draw; needs a display, e.g.
 * xvfb-run. Test code runs on the window's thread.
 */
public final class GlTestContext {
    /**
     * Window size in pixels.
     */
    static final int WIDTH = 1600;
    static final int HEIGHT = 900;
    private static final CountDownLatch started = new CountDownLatch(1);
    /**
     * Written on the GL thread and read by the caller after the latch opens, hence volatile.
     */
    private static volatile Throwable startFailure;
    /**
     * Checked and set only inside the synchronized start(), so a second thread is never launched.
     */
    private static Thread thread;

    interface Body {
        void run() throws Exception;
    }

    private GlTestContext() {
    }

    public static synchronized void start() throws InterruptedException {
        if (thread == null) {
            // The Lwjgl3Application constructor runs the render loop and returns only when the
            // application exits, so it gets a thread of its own.
            thread = new Thread(() -> {
                try {
                    Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
                    config.setWindowedMode(WIDTH, HEIGHT);
                    config.disableAudio(true);
                    new Lwjgl3Application(new ApplicationAdapter() {
                        @Override
                        public void create() {
                            started.countDown();
                        }
                    }, config);
                } catch (Throwable failure) {
                    startFailure = failure;
                    // Releasing the latch on failure too lets start() fail at once instead of
                    // waiting the full 60 seconds.
                    started.countDown();
                }
            }, "gl-test-context");
            // Daemon, so the JVM can exit after the tests without the window being closed.
            thread.setDaemon(true);
            thread.start();
        }
        // Once the latch is at zero, later calls return at once or rethrow the same startup
        // failure.
        if (!started.await(60, TimeUnit.SECONDS) || startFailure != null) {
            throw new IllegalStateException("No GL context; run the tests under a display (xvfb-run)", startFailure);
        }
    }

    static void run(Body body) throws Exception {
        start();
        FutureTask<Void> task = new FutureTask<>(() -> {
            body.run();
            return null;
        });
        // The runnable runs on the render thread with the GL context current.
        Gdx.app.postRunnable(task);
        try {
            task.get(120, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            // Unwraps the cause so assertion errors reach JUnit as themselves; any other cause is
            // an Exception, since the body can throw only Exception or Error.
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw (Exception) failure.getCause();
        }
    }
}
