/*
 * Runs fire-and-forget tasks on a shared pool of four daemon threads named epbs-common. Extra
 * tasks wait in the pool's queue.
 */
package kd.epm.epbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * EPBS 的线程池：后台执行不必等待结果的任务
 */
public class EpbsThreadPools {

    private static final ExecutorService COMMON = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "epbs-common");
        thread.setDaemon(true);
        return thread;
    });

    public static void commonExecute(Runnable task) {
        COMMON.execute(task);
    }
}
