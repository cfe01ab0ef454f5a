/*
 * Owns the two daemon threads that telemetry runs on: a scheduler that fires the periodic jobs,
 * and one worker that runs submitted tasks one at a time, so sends never overlap.
 * startScheduledExecutorService and addShutDownHookTask each act only on their first call. The
 * shutdown hook stops the scheduler, runs one last task on the worker and then stops the worker.
 */
package beldetia.license;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

class TelemetryExecutors {

    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");
    private boolean started = false;
    private boolean addedShutdownHook = false;

    ScheduledFuture<?> sendingUnsentUserData;

    private static final AtomicInteger telemetryThreadId = new AtomicInteger(0);

    final ScheduledExecutorService schedulerExecutorService =
            Executors.newSingleThreadScheduledExecutor(getDaemonThreadFactory("telemetry-scheduler-thread"));
    final ExecutorService executorService =
            Executors.newSingleThreadExecutor(getDaemonThreadFactory("telemetry-thread"));

    private static ThreadFactory getDaemonThreadFactory(String threadNamePrefix) {
        return r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            // One counter numbers the threads of both pools, so every name is unique, such as
            // telemetry-thread-3. Daemon threads do not keep the JVM alive.
            t.setName(String.format("%s-%s", threadNamePrefix, telemetryThreadId.incrementAndGet()));
            t.setDaemon(true);
            return t;
        };
    }

    public void startScheduledExecutorService(Runnable userDataCollect, Runnable licenseUsageCollect,
            Runnable sendUnsentUserData) {
        if (started) {
            return;
        }
        schedulerExecutorService.execute(userDataCollect);
        // User data is collected at once. License usage is flushed first after 100 s, then every
        // 300 s. Unsent user data is retried first after 50 s, then every 300 s, and that job's
        // future is kept so a successful send can cancel it.
        schedulerExecutorService.scheduleAtFixedRate(licenseUsageCollect, 100_000, 300_000, TimeUnit.MILLISECONDS);
        this.sendingUnsentUserData = (sendUnsentUserData == null) ? null :
            schedulerExecutorService.scheduleAtFixedRate(sendUnsentUserData, 50_000, 300_000, TimeUnit.MILLISECONDS);
        started = true;
    }

    public void addShutDownHookTask(Callable<Future<?>> task) {
        if (addedShutdownHook) {
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The scheduler stops first so no periodic job starts during the final flush; the
            // worker is stopped in finally even if that flush fails.
            shutdownExecutor(schedulerExecutorService);
            try {
                Future<?> f = task.call();
                if (f != null) {
                    f.get();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                shutdownExecutor(executorService);
            }
        }));
        addedShutdownHook = true;
    }

    /**
     * Waits up to one second for an orderly stop, then interrupts running tasks and waits up to
     * one more second, logging if they still run.
     */
    static void shutdownExecutor(ExecutorService executorToShutdown) {
        try {
            executorToShutdown.shutdown();
            if (!executorToShutdown.awaitTermination(1, TimeUnit.SECONDS)) {
                executorToShutdown.shutdownNow();
                if (!executorToShutdown.awaitTermination(1, TimeUnit.SECONDS)) {
                    telemetryLogger.fine("Tasks didn't finish upon shutdown for executor: " + executorToShutdown);
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null instead of throwing when submission fails, for instance after the worker has
     * been shut down.
     */
    public Future<?> runTask(Runnable task) {
        try {
            return executorService.submit(task);
        } catch (Exception e) {
            telemetryLogger.log(Level.SEVERE, e, () ->
                    "Cannot execute telemetry data collecting in background.");
        }
        return null;
    }

    // Sending has succeeded, then we should not repeat
    public void cancelSendingLocalUserData() {
        if (sendingUnsentUserData != null) {
            sendingUnsentUserData.cancel(false);
        }
    }

}
