/*
 * Caches a licence check for 20000 ms. update stores the outcome and a timestamp, verified and
 * allowed report it only while fresh, and invalidate clears it.
 */
package com.brivato.botecoos;

public final class PublicLicensePolicy {
    private static final long MAX_AGE = 20_000;
    private boolean verified;
    private boolean active;
    private long checkedAt;

    public void update(boolean success, boolean licensed, long now) {
        verified = success;
        active = success && licensed;
        checkedAt = now;
    }

    public boolean verified(long now) {
        // A clock reading before checkedAt counts as unverified; for example, checked at 5000 with
        // now at 4000.
        return verified && now >= checkedAt && now - checkedAt < MAX_AGE;
    }

    public boolean allowed(long now) {
        return active && verified(now);
    }

    public void invalidate() {
        verified = false;
        active = false;
        checkedAt = 0;
    }

    public static boolean grants(boolean ssl, boolean white, boolean routes, boolean location,
                                 boolean strictWifi, boolean residentialWifi) {
        // Every flag must be true, and at least one of the two Wi-Fi flags must be true.
        return ssl && white && routes && location && (strictWifi || residentialWifi);
    }
}
