// Stand-in for the WebRTC fork used by the SDK: runs a task on a handler's thread and waits for it.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

/**
 * Unlike WebRTC's, an exception thrown by the task on the handler thread is not rethrown to the
 * caller.
 */
public class ThreadUtils {
    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runnable) {
        if (handler.getLooper().isCurrentThread()) {
            runnable.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.postAtFrontOfQueue(() -> {
            runnable.run();
            done.countDown();
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
