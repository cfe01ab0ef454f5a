/*
 * Drives the LicenseHandler against a temporary home directory whose dot directory holds a
 * licence.xml with a signature that does not verify. The handler is obtained once in
 * createHandler, after user.home, the verbose-install property and the licence file are in place,
 * so every test shares that instance and the file it read. Tests cover the free licence, whole
 * refusal of licence sources that do not verify, removal of licences, the stack and thread rules
 * for environment grants, and the lines written to lic.log. The one test that turns refresh off
 * turns it back on in a finally block, so later tests see refresh working.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.common.util.DotfileUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks, licence files, reports, removal and the licence log, through the handler as a caller
 * uses it. No licence that verifies exists, so only the built-in free licence is ever granted.
 */
class LicenseHandlerTest {

    /**
     * Licence XML that parses but whose signature cannot verify, so every path that reads it fails
     * at the signature check rather than at parsing.
     */
    private static final String FORGED = "<licenses><license><product>Standardizer</product><term>Annual</term>"
            + "<expiration>2099-12-31</expiration><signature>bm90IHRoZSB2ZW5kb3I=</signature></license></licenses>";

    /**
     * Static, so one temporary directory serves as user.home for the whole class, matching the
     * single handler kept in a static field.
     */
    @TempDir
    static Path home;
    private static LicenseHandler handler;

    @BeforeAll
    static void createHandler() throws Exception {
        // The test puts its files under DotfileUtil.getDotDir(), so user.home is redirected first
        // to keep them inside the temporary directory.
        System.setProperty("user.home", home.toString());
        // Set before the handler is obtained, since the last test expects the refusal of the
        // default licence file to be logged in detail.
        System.setProperty("beldetia.license.install.verbose", "true");
        Files.createDirectories(DotfileUtil.getDotDir().toPath());
        // The unverifiable licence becomes the default licence file, which the handler is expected
        // to read and refuse.
        Files.writeString(DotfileUtil.getDotDir().toPath().resolve("license.xml"), FORGED);
        handler = LicenseHandler.getInstance();
    }

    @Test
    void freeLicenseIsGrantedAndOtherProductsRefused() {
        assertTrue(handler.isLicensed(LicenseGlobals.FREE_PLUGIN));
        // The free plugin is covered only by the always-granted licence; Set.copyOf makes the
        // comparison ignore order and duplicates.
        assertEquals(Set.of(License.ALWAYS_GRANTED_LICENSE), Set.copyOf(handler.getTechnicalLicenses(LicenseGlobals.FREE_PLUGIN)));
        assertTrue(handler.getImplicatedLicenses().contains(LicenseGlobals.FREE_PLUGIN));
        assertFalse(handler.isLicensed(LicenseGlobals.STANDARDIZER));
        // The refusal message must name the product that was checked.
        LicenseException e = assertThrows(LicenseException.class, () -> handler.checkLicense(LicenseGlobals.STANDARDIZER));
        assertTrue(e.getMessage().contains(LicenseGlobals.STANDARDIZER), e.getMessage());
        // The report says no licence was found even though the free plugin is granted, so the
        // built-in licence is not counted in it.
        assertEquals("No license found.", handler.report());
    }

    @Test
    void licenseSourcesThatDoNotVerifyAreRefusedWhole() throws Exception {
        // Three file sources that fail at different stages: a signature that does not verify, XML
        // cut short, and a path that does not exist, whose message must carry the file name.
        Path forged = Files.writeString(home.resolve("forged.xml"), FORGED);
        Path malformed = Files.writeString(home.resolve("malformed.xml"), "<licenses><license>");
        Path missing = home.resolve("missing.xml");

        assertRefused(() -> handler.setLicenseFile(forged.toString()), "signature does not verify");
        assertRefused(() -> handler.setLicenseFile(malformed.toString()), "Malformed license XML");
        assertRefused(() -> handler.setLicenseFile(missing.toString()), "missing.xml");
        // The same checks through setLicense, which takes XML text; a root element other than
        // licenses counts as malformed.
        assertRefused(() -> handler.setLicense(FORGED), "signature does not verify");
        assertRefused(() -> handler.setLicense("<other/>"), "Malformed license XML");
    }

    /**
     * A refused source must throw LicenseProcessingException with the given cause in its message
     * and leave nothing installed, neither a licence for the product nor an entry in the list from
     * initAndGetLicenses.
     */
    private static void assertRefused(LicenseSource source, String cause) {
        LicenseProcessingException e = assertThrows(LicenseProcessingException.class, source::install);
        assertTrue(e.getMessage().contains(cause), e.getMessage());
        assertFalse(handler.isLicensed(LicenseGlobals.STANDARDIZER));
        assertTrue(handler.initAndGetLicenses(null, null).isEmpty());
    }

    /**
     * Lets each install call be passed as a lambda that throws the checked
     * LicenseProcessingException.
     */
    private interface LicenseSource {
        void install() throws LicenseProcessingException;
    }

    @Test
    void removingLicensesKeepsTheBuiltInLicense() {
        AtomicBoolean freeInside = new AtomicBoolean();
        // While all licences are removed for the task, the free plugin stays licensed; the result
        // goes into an AtomicBoolean because the lambda cannot assign a local variable.
        handler.runWithoutAnyLicense(() -> freeInside.set(handler.isLicensed(LicenseGlobals.FREE_PLUGIN)));
        assertTrue(freeInside.get());
        // removeLicensesAndIgnoreRefresh leaves refresh ignored, so the finally block restores it;
        // otherwise later tests would run with refresh turned off.
        try {
            handler.removeLicensesAndIgnoreRefresh();
            assertTrue(handler.isLicensed(LicenseGlobals.FREE_PLUGIN));
            assertThrows(LicenseException.class, () -> handler.checkLicense(LicenseGlobals.STANDARDIZER));
        } finally {
            handler.ignoreRefresh(false);
        }
    }

    @Test
    void environmentGrantsNeedTheClassOnTheStackOrInTheLicenseThreadsSet() throws Exception {
        // InternalLicenseUsageChecker is an inner class, so it is created through the handler
        // instance.
        LicenseHandler.InternalLicenseUsageChecker checker = handler.new InternalLicenseUsageChecker();
        // This test class is on the stack while the check runs, so its name passes; a class name
        // that is not on the stack does not.
        assertTrue(checker.isAnyLegalEnvironment(Set.of(LicenseHandlerTest.class.getName())));
        assertFalse(checker.isAnyLegalEnvironment(Set.of("com.example.NotOnTheStack")));

        // Starter is on the stack only while a thread is created, not while it runs, so the
        // licence thread can pass only through the thread's own set of licence classes.
        Set<String> starter = Set.of(Starter.class.getName());
        AtomicBoolean inLicenseThread = new AtomicBoolean();
        // Starts true so that a check that never ran fails the assertFalse below.
        AtomicBoolean inPlainThread = new AtomicBoolean(true);
        Thread licenseThread = Starter.licenseThread(() -> inLicenseThread.set(checker.isAnyLegalEnvironment(starter)));
        Thread plainThread = Starter.plainThread(() -> inPlainThread.set(checker.isAnyLegalEnvironment(starter)));
        licenseThread.start();
        plainThread.start();
        // Joining both threads ensures both checks ran and their writes are visible before the
        // asserts.
        licenseThread.join();
        plainThread.join();
        assertTrue(inLicenseThread.get());
        assertFalse(inPlainThread.get());
    }

    /**
     * Creates threads, and is on the stack only while it does.
     */
    private static final class Starter {
        /**
         * Returns the thread unstarted, so Starter has left the stack before the task runs.
         */
        static Thread licenseThread(Runnable task) {
            return new LicenseThread(task);
        }

        static Thread plainThread(Runnable task) {
            return new Thread(task);
        }
    }

    @Test
    void defaultLicenseFileIsReadAtCreationAndLoggedVerbosely() throws Exception {
        // A licence check ensures the handler has run, so the lic.log entries exist before the
        // file is read.
        handler.isLicensed(LicenseGlobals.FREE_PLUGIN);
        String log = Files.readString(DotfileUtil.getDotDir().toPath().resolve("lic.log"));
        // The refused default licence.xml is logged at INFO with its path, followed by the
        // exception; the FINE line comes from the check just made and is expected because verbose
        // logging was turned on.
        assertTrue(log.contains("INFO cxl.license.install: Failed to read licenses from "
                + DotfileUtil.getDotDir().toPath().resolve("license.xml")), log);
        assertTrue(log.contains("FINE cxl.license.verify: Check license on Free Plugin product"), log);
        assertTrue(log.contains("LicenseProcessingException: License signature does not verify"), log);
    }
}
