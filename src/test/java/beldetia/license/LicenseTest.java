/*
 * Checks how a licence's expiry date maps to the states valid, about to expire and expired, and
 * how XMLWriter output reads back through XMLVerifier. No licence here carries a signature that
 * verifies, so reading back always ends at the signature check.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The states of a licence, and the licence XML as the remote cache writes and reads it.
 */
class LicenseTest {

    /**
     * Built relative to today so the state boundaries hold on any day the test runs; the null
     * argument is the environment.
     */
    private static License expiringIn(int days) {
        return new License(LicenseGlobals.STANDARDIZER, "Annual", LocalDate.now().plusDays(days), null, "c2ln");
    }

    @Test
    void validAboutToExpireAndExpiredAreExclusiveStates() {
        assertTrue(License.ALWAYS_GRANTED_LICENSE.isValid());
        License valid = expiringIn(31);
        assertTrue(valid.isValid() && !valid.isAboutToExpire());
        // At 29 days and at 0 days a licence is about to expire, neither valid nor expired, while
        // 31 days is valid and -1 is expired, so exactly one state holds in each case.
        for (License lastDays : List.of(expiringIn(29), expiringIn(0))) {
            assertTrue(!lastDays.isValid() && lastDays.isAboutToExpire() && !lastDays.isExpired(), lastDays.toString());
        }
        License expired = expiringIn(-1);
        assertTrue(!expired.isValid() && !expired.isAboutToExpire() && expired.isExpired());
    }

    @Test
    void writtenLicensesReadBackUpToTheirSignature() throws Exception {
        License restricted = new License(LicenseGlobals.STANDARDIZER, "Annual", LocalDate.of(2099, 12, 31),
                "com.example.App", "c2ln");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLWriter().writeXML(List.of(restricted), out);
        // The XML parses back far enough to rebuild the licence, whose toString appears in the
        // message, so only the signature check stops it.
        LicenseProcessingException e = assertThrows(LicenseProcessingException.class,
                () -> new XMLVerifier().verifyXML(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("License signature does not verify: " + restricted, e.getMessage());
        // An environment restriction is written as its own element.
        assertTrue(out.toString().contains("<environment>com.example.App</environment>"), out.toString());
    }
}
