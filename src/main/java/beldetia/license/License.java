package beldetia.license;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;

/**
 * One license: a product, its term as written in the license file, the date it is valid through,
 * an optional environment (the fully qualified name of the class the grant is restricted to) and
 * the vendor's signature over these.
 */
public final class License {

    /**
     * Licenses are about to expire in the last 30 days before their expiration.
     */
    private static final long ABOUT_TO_EXPIRE_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * The built-in license of {@link LicenseGlobals#FREE_PLUGIN}: unrestricted, never expiring and
     * read from no file.
     */
    public static final License ALWAYS_GRANTED_LICENSE =
            new License(LicenseGlobals.FREE_PLUGIN, "Built-in", null, null, null);

    private final String product;
    private final String term;
    private final LocalDate expiration;
    private final String environment;
    private final String signature;

    /**
     * @param expiration the last day of validity, null for never expiring
     * @param environment the class name the grant is restricted to, null for unrestricted
     */
    License(String product, String term, LocalDate expiration, String environment, String signature) {
        this.product = product;
        this.term = term;
        this.expiration = expiration;
        this.environment = environment;
        this.signature = signature;
    }

    public String getProduct() {
        return product;
    }

    public String getTerm() {
        return term;
    }

    /**
     * @return the last day of validity, null if the license never expires
     */
    public LocalDate getExpiration() {
        return expiration;
    }

    /**
     * @return the fully qualified class name the grant is restricted to, null if unrestricted
     */
    public String getEnvironment() {
        return environment;
    }

    String getSignature() {
        return signature;
    }

    /**
     * @return the last millisecond of the expiration day in the default time zone
     */
    public long getExpirationTime() {
        if (expiration == null) {
            return Long.MAX_VALUE;
        }
        return expiration.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
    }

    /**
     * @return true if the license is not expired and not about to expire
     */
    public boolean isValid() {
        return System.currentTimeMillis() < getExpirationTime() - ABOUT_TO_EXPIRE_MS;
    }

    /**
     * @return true in the last 30 days before the expiration
     */
    public boolean isAboutToExpire() {
        return !isValid() && !isExpired();
    }

    /**
     * @return true once the expiration day has passed
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > getExpirationTime();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof License other && product.equals(other.product) && Objects.equals(term, other.term)
                && Objects.equals(expiration, other.expiration) && Objects.equals(environment, other.environment)
                && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, term, expiration, environment, signature);
    }

    @Override
    public String toString() {
        return product + ", " + term + ", expires " + (expiration == null ? "never" : expiration);
    }
}
