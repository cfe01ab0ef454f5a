package beldetia.license;

import beldetia.common.util.DotfileUtil;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Offers a list of characteristics/methods to read in and manage licenses for
 * the different products.
 */
public final class LicenseHandler {

    /**
     * The software currently using the license manager
     */
    private final AtomicReference<SoftwareDescriptor> softwareDescriptor = new AtomicReference<>(null);

    /**
     * Volatile because licenseCheck reads it without the lock.
     */
    private volatile boolean processed = false;

    private final TelemetryService telemetryService;

    static {
        // Runs on class load, before the singleton exists, and sets a JVM-wide property that
        // affects every later network connection.
        System.setProperty("java.net.useSystemProxies", "true");
    }

    /**
     * Constructs a license handler and reads licenses
     */
    private LicenseHandler() {
        // Loggers come first so the rest of construction can already log to lic.log.
        initLoggers();
        // Built-in licenses are registered whatever the reader finds later.
        addBuiltInLicenses();
        LicenseReader.getInstance().read();
        telemetryService = createTelemetryService();
    }

    private static TelemetryService createTelemetryService() {
        return TelemetryServiceFactory.getTelemetryService(
                TelemetryPropertiesProvider.of(LicenseManagerProperties.getInstance()));
    }

    /**
     * The instance is built on the first getInstance call, and class initialization makes that
     * thread-safe.
     */
    private static class SingletonHolder {
        private static final LicenseHandler INSTANCE = new LicenseHandler();
    }

    /**
     * Returns the singleton license handler.
     *
     * @return the LicenseHandler instance
     */
    public static LicenseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // validLicenses keeps track of valid and abouttoexpire licenses.
    private final Map<String, Long> validLicenses = new ConcurrentHashMap<>();

    private final Map<String, Set<License>> technicalLicenses = new ConcurrentHashMap<>();
    /**
     * Plain HashMap; every read and write happens under this handler's lock.
     */
    private final Map<String, Map<String, Long>> internalLicenseUsages = new HashMap<>();
    private String globalLicenseEnvironment;

    private final InternalLicenseUsageChecker internalUsageChecker = new InternalLicenseUsageChecker();

    /**
     * Volatile because checkLicense and removeLicenses read it from other threads.
     */
    private volatile boolean ignoreRefresh;

    // Available System properties for LicenseManager
    // beldetia.license.install.verbose : enables internal logging

    private static final Logger verifyLogger = Logger.getLogger("cxl.license.verify");
    private static final Logger installLogger = Logger.getLogger("cxl.license.install");
    private static final Logger generalLogger = Logger.getLogger("cxl.license.general");
    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    /**
     * Initialize the license handler if that is already done noop
     */
    public synchronized void init() {
        // No-op after a successful process. A failed one leaves processed false, so the next call
        // tries again.
        if (!processed) {
            try {
                process();
            } catch (LicenseProcessingException e) {
                // Failures are only logged; callers of init see no exception.
                installLogger.log(Level.INFO, e, () -> "Problem during initialize.");
            }
        }
    }

    /**
     * Processes the licenses read by the {@link beldetia.license.LicenseReader}, either from the file system or from a remote source,
     * and converts them to technical licenses.
     * @throws LicenseProcessingException if processing the licenses failed
     */
    public synchronized void process() throws LicenseProcessingException {
        // The telemetry service is started on every process call, not only the first.
        telemetryService.startService();
        // While false, the unlocked fast path in licenseCheck is skipped, so callers wait on the
        // lock until processing ends.
        processed = false;
        try {
            LicenseReader.getInstance().fetch();
        } finally {
            // Runs even when fetch throws, so licenses already read are still converted. processed
            // then stays false, and the next init retries.
            convertToTechnicalLicense(LicenseReader.getInstance().getLicensesFor(null, null));
        }
        processed = true;
    }

    /**
     * Refreshes the licenses read by the {@link beldetia.license.LicenseReader}. Clears already processed information.
     * See the {@link #process()} method for the details of processing licenses.
     */
    public synchronized void refresh() {
        // Only technicalLicenses is cleared here. Entries in validLicenses stay until their
        // expiration passes or removeLicenses runs.
        technicalLicenses.clear();
        LicenseReader.getInstance().read();
        try {
            process();
        } catch (LicenseProcessingException lpe) {
            // Failures are only logged; refresh never throws.
            installLogger.log(Level.INFO, lpe, () -> "Problem during refresh. Reading license file: " + LicenseReader.getInstance().getLastLicensePath());
        }
    }

    /**
     * Sets the license file to use and processes its properties.
     * @param licensePath file path of the license
     * @throws LicenseProcessingException if processing the licenses failed
     */
    public void setLicenseFile(String licensePath) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicenseFile(licensePath);
        process();
    }

    /**
     * Sets the actual license (like from the command line argument) and processes its properties.
     * @param s the text of the license
     * @throws LicenseProcessingException if processing the licenses failed
     */
    public void setLicense(String s) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicense(s);
        process();
    }

    /**
     * Initializes the loggers.
     */
    private synchronized void initLoggers() {
        try {
            File licenseLog = new File(DotfileUtil.getDotDir().getAbsolutePath(), "lic.log");
            // Opened in append mode, so lic.log accumulates across runs.
            FileHandler handler = new FileHandler(licenseLog.getAbsolutePath(), true);
            handler.setFormatter(new LicenseLogFormatter());

            verifyLogger.addHandler(handler);
            installLogger.addHandler(handler);
            generalLogger.addHandler(handler);
            telemetryLogger.addHandler(handler);

            // Any value, even "false", turns on verbose logging.
            String verbose = System.getProperty("beldetia.license.install.verbose");
            if (verbose != null) {
                setFinerLevel(verifyLogger);
                setFinerLevel(installLogger);
                setFinerLevel(generalLogger);
                setFinerLevel(telemetryLogger);
            }
        } catch (SecurityException | IOException ignore) {
        }
    }

    /**
     * Sets the log level to finer.
     * @param logger the logger to configure
     */
    private static void setFinerLevel(Logger logger) {
        logger.setLevel(Level.FINER);
        Handler[] handlers = logger.getHandlers();
        // A console handler is added only when the logger has none of its own. Otherwise only
        // existing console handlers are raised to FINER.
        if (handlers.length == 0) {
            try {
                logger.addHandler(new ConsoleHandler());
            } catch (SecurityException ignore) {
            }
        } else {
            for (Handler handler : handlers) {
                if (handler instanceof ConsoleHandler) {
                    handler.setLevel(Level.FINER);
                }
            }
        }
    }

    /**
     * obtain list of valid names of product modules
     * @param includePlugins whether plugin names are added to the list
     * @return list
     */
    public List<String> getProductList(boolean includePlugins) {
        if (includePlugins) {
            List<String> list = new ArrayList<>();
            list.addAll(LicenseGlobals.PRODUCTS);
            list.addAll(LicenseGlobals.PLUGINS);
            return list;
        } else {
            // Returns LicenseGlobals.PRODUCTS itself, while the other branch builds a new list.
            return LicenseGlobals.PRODUCTS;
        }
    }

    /**
     * obtain list of valid plugin names
     * @return list
     */
    public List<String> getPluginList() {
        return LicenseGlobals.PLUGINS;
    }

    /**
     * Removes all licenses.
     */
    public synchronized void removeLicenses() {
        LicenseReader.getInstance().clear();
        LicenseReader.getInstance().ignoreRefresh(ignoreRefresh);
        validLicenses.clear();
        technicalLicenses.clear();
        internalLicenseUsages.clear();
        // Re-added so always-granted products stay licensed after removal.
        addBuiltInLicenses();
    }

    /**
     * Removes all licenses and ensures that they won't be refreshed.
     */
    public void removeLicensesAndIgnoreRefresh() {
        removeLicenses();
        ignoreRefresh(true);
    }

    /**
     * Runs the passed Runnable without reading any licenses.
     *
     * @param action runnable to execute
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void runWithoutAnyLicense(Runnable action) {
        runWithoutAnyLicenseExcept(null, action);
    }

    /**
     * Runs the passed Runnable without reading any licenses, except for the given one.
     *
     * @param keepLicense exclude this license from removal
     * @param action runnable to execute
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public synchronized void runWithoutAnyLicenseExcept(String keepLicense, Runnable action) {
        try {
            refresh();
            ignoreRefresh(true);
            LicenseReader.getInstance().clear();
            // keep only the given license, built-in ones are added back below
            validLicenses.keySet().removeIf(license -> keepLicense == null || !keepLicense.equals(license));
            internalLicenseUsages.clear();
            addBuiltInLicenses();
            action.run();
        } finally {
            ignoreRefresh(false);
            refresh();
        }
    }

    public boolean isLicensed(String product) {
        return isLicensed(product, "");
    }

    /**
     * Special licensing check method without runtime message.
     *
     * @param product
     * @param env
     * @return true if there is a valid license for the product with env
     */
    public boolean isLicensed(String product, String env) {
        return isLicensed(product, env, null);
    }

    /**
     * Returns true if there is a valid license for the product with env for the
     * given class. Internal license usage must avoid the given class.
     *
     * @param product
     * @param env
     * @param classDeniedInternalUsage
     * @return true if the product is licensed
     */
    public boolean isLicensed(String product, String env, Class<?> classDeniedInternalUsage){
        boolean checkResult = licenseCheck(product, env, classDeniedInternalUsage);
        // Every check is reported to telemetry, failed ones included.
        telemetryService.registerLicenseUsageData(product, checkResult);
        return checkResult;
    }

    private boolean licenseCheck(String product, String env, Class<?> classDeniedInternalUsage) {
        verifyLogger.fine(() -> "Check license on " + product + " product, on " + env + " env and " + classDeniedInternalUsage+ " classDeniedInternalUsage.");
        long time = System.currentTimeMillis();
        // Unlocked fast path: processed is volatile and validLicenses is a concurrent map. An
        // expired entry falls through to the locked checks.
        if (processed && hasValidLicense(product, time)) {
            return true;
        }
        synchronized (this) {
            // Under the lock, processing is done at most once until it succeeds; later checks then
            // see its results.
            init();
            if (hasValidLicense(product, time)) {
                verifyLogger.fine(() -> "Valid license check passed: " + product);
                return true;
            }

            if (isLicensedInGlobalLicenseEnvironment(product, time)) {
                return true;
            }

            if (isLicensedQuickCheck(product, env, time)) {
                verifyLogger.fine(() -> "Quick check passed with product: " + product + ", and env: " + env);
                return true;
            }

            verifyLogger.fine(() -> "Check internal usage: " + product);
            return internalUsageChecker.isLicensed(product, time, classDeniedInternalUsage);
        }
    }

    private boolean isLicensedInGlobalLicenseEnvironment(String product, long time) {
        // A null or empty global environment disables this check.
        if (globalLicenseEnvironment != null && !globalLicenseEnvironment.isEmpty()) {
            verifyLogger.fine(() -> "Check with global license environment.");
            if (isLicensedQuickCheck(product, globalLicenseEnvironment, time)) {
                verifyLogger.fine(() -> "Quick check passed with product: " + product + ", and global license env: " + globalLicenseEnvironment);
                return true;
            }
        }
        return false;
    }

    private boolean hasValidLicense(String product, long currentTime) {
        Long expTime = validLicenses.get(product);
        if (expTime != null) {
            // Inclusive: a license whose expiration equals the current time still counts.
            if (currentTime <= expTime) {
                return true;
            } else {
                validLicenses.remove(product);
            }
        }
        return false;
    }

    private boolean isLicensedQuickCheck(String product, String environment, long currentTime) {
        // Called only while holding this handler's lock, which guards the plain HashMap
        // internalLicenseUsages.
        if (internalLicenseUsages.containsKey(product)) {
            Map<String, Long> extraLicenses = internalLicenseUsages.get(product);
            if (extraLicenses.containsKey(environment)) {
                long expTime = extraLicenses.get(environment);
                if (currentTime <= expTime) {
                    return true;
                } else {
                    // An expired environment removes the product's whole map, including its other
                    // environments.
                    internalLicenseUsages.remove(product);
                }
            }
        }
        return false;
    }

    public void checkLicense(String product) throws LicenseException {
        checkLicense(product, "");
    }

    public void checkLicense(String product, String env) throws LicenseException {
        checkLicense(product, env, null);
    }

    /**
     * Throws {@link LicenseException} if there is no valid license for the product with env for the given class
     * @param product
     * @param env
     * @param classDeniedInternalUsage
     * @throws LicenseException
     */
    public void checkLicense(String product, String env, Class<?> classDeniedInternalUsage) throws LicenseException {
        if (!licenseCheck(product, env, classDeniedInternalUsage)) {
            if (ignoreRefresh) {
                telemetryService.registerLicenseUsageData(product, false);
                throw new LicenseException(product, env);
            }
            // ignoreRefresh is false: only once we attempt a refresh
            refresh();
            if (!licenseCheck(product, env, classDeniedInternalUsage)) {
                telemetryService.registerLicenseUsageData(product, false);
                throw new LicenseException(product, env);
            }
        }
        // licenseCheck registers no telemetry itself, so each outcome is registered exactly once
        // here.
        telemetryService.registerLicenseUsageData(product, true);
    }

    /**
     * Sets the global internal license environment. If this parameter is set and
     * a product's valid internal license matches environment, the product is
     * unlocked.
     *
     * @param globalLicenseEnvironment global environment to keep unlocked modules
     */
    public synchronized void setGlobalLicenseEnvironment(String globalLicenseEnvironment) {
        this.globalLicenseEnvironment = globalLicenseEnvironment;
    }

    /**
     * Initializes LicenseHandler and returns the owned licenses for the
     * product.
     *
     * @param product
     * @param term
     * @return list of licenses
     */
    public synchronized List<License> initAndGetLicenses(String product, String term) {
        init();
        return LicenseReader.getInstance().getLicensesFor(product, term);
    }

    /**
     * Returns a license summary
     *
     * @return report string
     */
    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }

    /**
     * Returns a report for owned licenses of the specified product.
     *
     * @param product
     * @param term
     * @return report string
     */
    public synchronized String report(String product, String term) {
        init();
        return LicenseReader.getInstance().report(product, term);
    }

    /**
     * Returns a report for owned licenses of the specified product.
     *
     * @param product
     * @param term
     * @param expired whether expired licenses are included
     * @return report string
     */
    public synchronized String report(String product, String term, boolean expired) {
        init();
        return LicenseReader.getInstance().report(product, term, expired);
    }

    /**
     * Sets whether this instance should ignore individual API calls that result
     * in a refresh or not.
     *
     * @param b
     */
    public void ignoreRefresh(boolean b) {
        ignoreRefresh = b;
        LicenseReader.getInstance().ignoreRefresh(b);
    }

    private synchronized void addBuiltInLicenses() {
        LicenseConverter.createRuleset().convert(License.ALWAYS_GRANTED_LICENSE, this::registerLicenseImplication);
    }

    private synchronized void convertToTechnicalLicense(List<License> readLicenses) {
        Ruleset ruleset = LicenseConverter.createRuleset();
        for (License license : readLicenses) {
            ruleset.convert(license, this::registerLicenseImplication);
        }
    }

    private void registerLicenseImplication(License license, String environment, String impliedProduct) {
        long expiration = license.getExpirationTime();
        // Keeps the later of the stored and the new expiration, so a shorter license never
        // shortens a longer one. With 2000 stored and 1500 new, 2000 stays; with nothing stored,
        // 1500 is stored.
        BiFunction<Object, Long, Long> remappingFunction = (k,t) -> t != null && t >= expiration ? t : expiration;
        // A null environment is an unconditional grant. Otherwise the grant holds only when that
        // environment is found as a class on the call stack.
        if (environment == null) {
            validLicenses.compute(impliedProduct, remappingFunction);
            technicalLicenses.computeIfAbsent(impliedProduct, s -> new HashSet<>()).add(license);
        }
        else {
            internalLicenseUsages.computeIfAbsent(impliedProduct, k -> new HashMap<>()).compute(environment, remappingFunction);
        }
    }


    /**
     * Returns a function call stack list of the current thread.
     *
     * @return list of function call stack elements
     */
    public List<String> getCallStackList() {
        return internalUsageChecker.getCallStackList();
    }

    /**
     * Returns all technical licenses correlating to the queried product.
     *
     * @param product name of the queried product
     * @return all technical licenses correlating to the queried product.
     */
    public synchronized Collection<License> getTechnicalLicenses(String product) {
        // Only licenses that are valid or about to expire are returned, as a new set.
        Set<License> implicatingLicenses = technicalLicenses.getOrDefault(product, Set.of());
        return implicatingLicenses.stream()
                .filter(l -> l.isValid() || l.isAboutToExpire())
                .collect(Collectors.toSet());
    }

    /**
     * A technical license to this product.
     *
     * @param product
     * @param implicatedBy
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void setTechnicalLiscense(String product, License implicatedBy) {
        technicalLicenses.computeIfAbsent(product, s -> new HashSet<>()).add(implicatedBy);
    }

    /**
     * Returns a set containing all licenses implicated by a local or technical
     * license the current host has.
     *
     * @return set containing all licenses implicated by a local or technical
     * license the current host has.
     */
    public Set<String> getImplicatedLicenses() {
        // A live view of the concurrent map's keys, so later refreshes and removals show through
        // it.
        return technicalLicenses.keySet();
    }

    /**
     * Tries to set the software licensing the product set in {@code product} argument.
     * This method can set the product only once, the first call succeed, all following calls have no effect.
     *
     * @param vendor - the vendor of the software to be licensed (optional)
     * @param product - the software to be licensed (optional)
     * @return {@code true} if the attempt for setting the product was successful
     * */
    public boolean trySettingSoftwareInformation(String vendor, String product) {
        SoftwareDescriptor descriptor = SoftwareDescriptor.create(vendor, product);
        // Only the first call from the unset state succeeds; resetSoftwareInformation makes
        // setting possible again.
        return softwareDescriptor.compareAndSet(null, descriptor);
    }

    public boolean isSoftwareInformationSet() {
        return softwareDescriptor.get() != null;
    }

    /**
     * Sets the software licensing the product set in {@code product} argument.
     * This method can set the product only once, the first call succeed, all following calls throws an {@link IllegalStateException}.
     * It is equivalent to the method {@link #trySettingSoftwareInformation(String, String)} except that method return with a result
     * instead of exception.
     *
     * @param vendor - the vendor of the software to be licensed (optional)
     * @param product - the software to be licensed (optional)
     *
     * @throws IllegalStateException if the product has already been set
     * */
    public void setSoftwareInformation(String vendor, String product) {
        if (!trySettingSoftwareInformation(vendor, product)) {
            throw new IllegalStateException("Software information is already set to: " + softwareDescriptor.get());
        }
    }

     SoftwareDescriptor getSoftwareDescriptor() {
        Optional<SoftwareDescriptor> descriptor = Optional.ofNullable(softwareDescriptor.get());
        // When nothing has been set, a descriptor with null vendor and product is returned
        // instead.
        return descriptor.orElse(SoftwareDescriptor.create(null, null));
    }

    void resetSoftwareInformation() {
        softwareDescriptor.set(null);
    }

    final class InternalLicenseUsageChecker {

        private final StackWalker walker;

        InternalLicenseUsageChecker() {
            walker = StackWalker.getInstance();
        }

        public boolean isLicensed(String product, long time, Class<?> classDeniedInternalUsage) {
            Map<String, Long> internalUsages = internalLicenseUsages.get(product);
            if (internalUsages == null) {
                return false;
            }

            // An environment equal to this class name is ignored, so the denied class alone cannot
            // unlock the product.
            String className = classDeniedInternalUsage != null ? classDeniedInternalUsage.getName() : null;
            HashSet<String> environments = new HashSet<>();
            internalUsages.forEach((environment, validUntil) -> {
                // Expired environments are dropped here; no entry is removed from the map.
                if (!environment.equals(className) && time <= validUntil) {
                    environments.add(environment);
                }
            });
            if (isAnyLegalEnvironment(environments)) {
                verifyLogger.fine(() -> "License environment checker passed: " + product);
                return true;
            }
            return false;
        }

        /**
         * @param environments
         * @return true if current function call stack contains any of environments.
         */
        boolean isAnyLegalEnvironment(Set<String> environments) {
            if (environments.isEmpty()) {
                return false;
            }
            // A LicenseThread's own call stack set is checked first. If it matches nothing, the
            // live stack is still walked.
            if (Thread.currentThread() instanceof LicenseThread licenseThread) {
                Set<String> callStackSet = licenseThread.getCallStackSet();
                for (String environment : environments) {
                    if (callStackSet.contains(environment)) {
                        return true;
                    }
                }
            }
            // Matches fully qualified class names of the current thread's frames against the
            // environment names.
            return walker.walk(stream -> stream.map(StackWalker.StackFrame::getClassName).anyMatch(environments::contains));
        }

        private List<String> getCallStackList() {
            // The list includes the frames of this checker and the handler themselves.
            return walker.walk(stream -> stream.map(StackWalker.StackFrame::getClassName).toList());
        }
    }

    public synchronized void triggerLicenseUsageCollection() {
        telemetryService.triggerLicenseUsageCollection();
    }
}
