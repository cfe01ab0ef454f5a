/*
 * Gathers license telemetry and posts it through a TelemetryClient in the background. Each license
 * check is counted per product in licenseUsage, and collectLicenseUsageData drains that map into
 * one LicenseUsageEntry, merging the counts back if the post fails. User data is collected once at
 * start and, if its post fails, is held in userDataForLaterSending for sendUnsentUserData to
 * retry. startService hands these three methods to TelemetryExecutors. Every send runs as a task
 * on its single-thread executor.
 */
package beldetia.license;

import java.net.HttpURLConnection;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

class OnlineTelemetryService implements TelemetryService {

    private static Logger logger = Logger.getLogger("cxl.license.telemetry");
    private volatile boolean started = false;
    private final String sessionId;
    private final Supplier<String> licenseKeySupplier;
    private final TelemetryClient client;
    private final TelemetryExecutors executors;
    /**
     * Per-product check counts waiting to be sent; entries are removed when drained and merged
     * back after a failed send.
     */
    final ConcurrentHashMap<String, LicenseCheckResult> licenseUsage;

    // expected to contain a single object
    final AtomicReference<UserData> userDataForLaterSending = new AtomicReference<>();

    OnlineTelemetryService(Supplier<String> licenseKeySupplier, String sessionId, TelemetryClient client,
            TelemetryExecutors executors) {
        this.sessionId = sessionId;
        this.licenseKeySupplier = licenseKeySupplier;
        this.client = client;
        this.executors = executors;
        licenseUsage = new ConcurrentHashMap<>();
    }

    Future<?> collectUserData() {
        Runnable task = () -> {
            try {
                if (licenseKeySupplier.get() == null) { // No license key provided
                    return;
                }
                UserData userData = UserData.collect(licenseKeySupplier);
                // A user-data post that does not get status 200, or data whose own key is null, is
                // kept so that sendUnsentUserData can retry it.
                if (!trySendUserDataToRemote(userData)) {
                    userDataForLaterSending.set(userData); // Save for later sending
                }
            } catch (RejectedExecutionException e) {
                logger.log(Level.FINER, "Failed to collect user data", e);
            }
        };
        return executors.runTask(task);
    }

    private boolean trySendUserDataToRemote(UserData userData) {
        if (userData.getLicenseKey() != null) {
            RemoteTelemetryClient.RemoteTelemetryClientResult<String> result = client.sendUserData(TelemetryJsonUtil.getJsonObject(userData));
            return result.getStatusCode() == HttpURLConnection.HTTP_OK;
        }
        return false;
    }

    void sendUnsentUserData() {
        Runnable task = () -> {
            // getAndSet(null) takes the pending data, so two overlapping runs cannot both send it;
            // on failure it is put back.
            UserData userData = userDataForLaterSending.getAndSet(null);
            if (userData != null) {
                // Success cancels the scheduled retry job and leaves the slot empty.
                if (trySendUserDataToRemote(userData)) {
                    // Successfully sent, then we should not repeat this procedure
                    executors.cancelSendingLocalUserData();
                } else { // failed to send, repeat later
                    userDataForLaterSending.set(userData);
                }
            }
        };
        executors.runTask(task);
    }

    Future<?> collectLicenseUsageData() {
        // With nothing counted, no task is submitted and null is returned;
        // triggerLicenseUsageCollection and the shutdown hook both check for that.
        if (!licenseUsage.isEmpty()) {
            Runnable task = () -> {
                if (licenseKeySupplier.get() != null) { // only if we have key
                    Map<String, LicenseCheckResult> lastChunkLicenseUsage = collectLastChunkOfLicenseUsage();
                    if (!lastChunkLicenseUsage.isEmpty()) {
                        LicenseUsageEntry licenseUsageData = new LicenseUsageEntry(sessionId, licenseKeySupplier.get(),
                                TelemetryUtil.getHardwareIdV1(), TelemetryUtil.getHardwareIdV2(), LocalDateTime.now(),
                                lastChunkLicenseUsage);
                        // The key is read again because the supplier may have returned null after
                        // the entry was built. In either failure case the drained counts are
                        // merged back with LicenseCheckResult::add, combining with any counts
                        // registered meanwhile.
                        if (licenseKeySupplier.get() == null || !trySendLicenseUsageToRemote(licenseUsageData)) {
                            // put back to the original map if we could not successfully send it
                            lastChunkLicenseUsage.forEach((key, prevCheck) ->
                                    licenseUsage.merge(key, prevCheck, LicenseCheckResult::add));
                        }
                    }
                }
            };
            return executors.runTask(task);
        }
        return null;
    }

    private record KeyWithLicenseUsage(String key, LicenseCheckResult result) {
    }

    /**
     * Drains the map key by key, each remove taking its entry atomically. A null result means
     * another drain removed the key after keySet listed it, and that entry is dropped. Checks
     * registered after a removal start a new entry for the next drain. For example, keys {A, B}
     * with B removed concurrently yield a map holding only A.
     */
    Map<String, LicenseCheckResult> collectLastChunkOfLicenseUsage() {
        return licenseUsage.keySet().stream()
                .map(k -> new KeyWithLicenseUsage(k, licenseUsage.remove(k)))
                .filter(entry -> entry.result != null)
                .collect(Collectors.toMap(KeyWithLicenseUsage::key, KeyWithLicenseUsage::result));
    }

    private boolean trySendLicenseUsageToRemote(LicenseUsageEntry licenseUsageData) {
        RemoteTelemetryClient.RemoteTelemetryClientResult<String> result = client.sendLicenseUsage(TelemetryJsonUtil.getJsonObject(licenseUsageData));
        return result.getStatusCode() == HttpURLConnection.HTTP_OK;
    }

    @Override
    public synchronized void startService() {
        // started becomes true even when no key is available, so a later registerLicenseUsageData
        // does not start the scheduler. The shutdown hook registers a final flush.
        if (!started && licenseKeySupplier.get() != null) {
            executors.startScheduledExecutorService(this::collectUserData, this::collectLicenseUsageData, this::sendUnsentUserData);
            executors.addShutDownHookTask(this::collectLicenseUsageData);
        }
        started = true;
    }

    @Override
    public void registerLicenseUsageData(String product, boolean isSuccessCheck) {
        // Reading the volatile flag first skips the lock once the service has started;
        // startService checks again under its own lock.
        if (!started) {
            startService();
        }
        if (licenseKeySupplier.get() != null) {
            LicenseCheckResult increment = isSuccessCheck ? LicenseCheckResult.SUCCESS : LicenseCheckResult.FAILURE;
            licenseUsage.merge(product, increment, LicenseCheckResult::add);
        }
    }

    @Override
    public void triggerLicenseUsageCollection() {
        // Flushes pending counts and waits for that send before both executors are shut down. A
        // null future means nothing was pending or submission failed.
        Future<?> f = collectLicenseUsageData();
        if (f != null) {
            try {
                f.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.log(Level.INFO, "Exception during final telemetry collection: {0}", e.getMessage());
                logger.log(Level.FINE, "Exception details: {0}", e.toString());
            }
        }
        TelemetryExecutors.shutdownExecutor(executors.schedulerExecutorService);
        TelemetryExecutors.shutdownExecutor(executors.executorService);
    }
}
