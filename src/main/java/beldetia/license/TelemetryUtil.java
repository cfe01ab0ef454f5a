package beldetia.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identifies this machine from its own facts; each identifier is the same from run to run.
 */
final class TelemetryUtil {

    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    private TelemetryUtil() {
    }

    /**
     * @return an identifier of this machine's host name, operating system and user
     */
    static String getHardwareIdV1() {
        return toId(getHostName() + "|" + System.getProperty("os.name") + "|" + System.getProperty("os.arch")
                + "|" + System.getProperty("user.name"));
    }

    /**
     * @return an identifier of this machine's network hardware addresses, or of its host name when
     * it has none
     */
    static String getHardwareIdV2() {
        TreeSet<String> addresses = new TreeSet<>();
        try {
            NetworkInterface.networkInterfaces()
                    .map(TelemetryUtil::getHardwareAddress)
                    .filter(Objects::nonNull)
                    .forEach(address -> addresses.add(HexFormat.of().formatHex(address)));
        } catch (IOException e) {
            telemetryLogger.log(Level.FINE, e, () -> "Cannot list the network interfaces.");
        }
        return toId(addresses.isEmpty() ? getHostName() : String.join("|", addresses));
    }

    private static byte[] getHardwareAddress(NetworkInterface networkInterface) {
        try {
            return networkInterface.getHardwareAddress();
        } catch (IOException e) {
            return null;
        }
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "unknown";
        }
    }

    private static String toId(String facts) {
        return UUID.nameUUIDFromBytes(facts.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
