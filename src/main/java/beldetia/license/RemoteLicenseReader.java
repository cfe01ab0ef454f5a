package beldetia.license;

import java.util.List;

/**
 * Interface to query available licenses from remote license server.
 */
interface RemoteLicenseReader {

    /**
     * @return available licenses from remote license server
     */
    List<License> getAvailableLicenses();

}
