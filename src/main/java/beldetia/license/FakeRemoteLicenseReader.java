/*
 * Returns the shared immutable empty list on every call, touching neither network nor disk.
 */
package beldetia.license;

import java.util.Collections;
import java.util.List;

/**
 * RemoteLicenseReader that provides no licenses.
 */
class FakeRemoteLicenseReader implements RemoteLicenseReader {

  @Override
  public List<License> getAvailableLicenses() {
    return Collections.emptyList();
  }

}
