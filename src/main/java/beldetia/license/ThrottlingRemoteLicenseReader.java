/*
 * Caches the remote license list and fetches it again at most once per denial period, five minutes
 * by default. The timestamp starts at 0, so with the default period the first call fetches.
 */
package beldetia.license;

import java.util.List;

class ThrottlingRemoteLicenseReader implements RemoteLicenseReader {

    public static final long DEFAULT_DENIAL_PERIOD_MS = 5 * 60 * 1000L;

    private final RemoteLicenseReader remoteLicenseReader;

    private final long denialPeriod;

    private List<License> availableLicensesCache = List.of();
    private volatile long lastRemoteRequestTime = 0L;
    private final Object lock = new Object();

    ThrottlingRemoteLicenseReader(RemoteLicenseReader remoteLicenseReader) {
        this(remoteLicenseReader, DEFAULT_DENIAL_PERIOD_MS);
    }

    ThrottlingRemoteLicenseReader(RemoteLicenseReader remoteLicenseReader, long denialPeriod) {
        this.remoteLicenseReader = remoteLicenseReader;
        this.denialPeriod = denialPeriod;
    }

    private void updateCache() {
        availableLicensesCache = remoteLicenseReader.getAvailableLicenses();
        // The cache is assigned before the volatile timestamp, so a thread that reads the new time
        // also sees the new list. If the fetch throws, the time stays unchanged and the next call
        // retries.
        lastRemoteRequestTime = System.currentTimeMillis();
    }

    private boolean isTooOld(long timeStamp) {
        return (System.currentTimeMillis() - timeStamp) > denialPeriod;
    }

    @Override
    public List<License> getAvailableLicenses() {
        if (isTooOld(lastRemoteRequestTime)) {
            synchronized (lock) {
                // Checked again under the lock so threads that were waiting do not fetch a second
                // time. With 300000 ms, a call 299999 ms after the last fetch gets the cache, and
                // one at 300001 ms fetches.
                if (isTooOld(lastRemoteRequestTime)) {
                    updateCache();
                }
            }
        }
        return List.copyOf(availableLicensesCache);
    }

}
