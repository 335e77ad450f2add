/*
 * Tests PublicLicensePolicy's time window after a check, its refusal after a failed or unlicensed
 * check, and the flag rule of grants.
 */
package com.brivato.botecoos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PublicLicensePolicyTest {
    /**
     * After a check at 1000, use is allowed through 20_999 and refused at 21_000, which is a 20
     * 000 ms window with an exclusive end; verified is false before the check time, and invalidate
     * ends both.
     */
    @Test public void aLicensedCheckAllowsUseForUnderTwentySeconds() {
        PublicLicensePolicy policy = new PublicLicensePolicy();
        assertFalse(policy.allowed(0));
        policy.update(true, true, 1000);
        assertTrue(policy.allowed(1000));
        assertTrue(policy.allowed(20_999));
        assertFalse(policy.allowed(21_000));
        assertFalse(policy.verified(999));
        policy.update(true, true, 5000);
        policy.invalidate();
        assertFalse(policy.verified(5000));
        assertFalse(policy.allowed(5000));
    }

    /**
     * The first update flag alone sets verified, while allowed needs both flags.
     */
    @Test public void aFailedOrUnlicensedCheckNeverAllows() {
        PublicLicensePolicy policy = new PublicLicensePolicy();
        policy.update(true, false, 1000);
        assertTrue(policy.verified(1000));
        assertFalse(policy.allowed(1000));
        policy.update(false, true, 1000);
        assertFalse(policy.verified(1000));
        assertFalse(policy.allowed(1000));
    }

    @Test public void grantsNeedsEveryFlagAndEitherWifi() {
        assertTrue(PublicLicensePolicy.grants(true, true, true, true, true, false));
        assertTrue(PublicLicensePolicy.grants(true, true, true, true, false, true));
        assertFalse(PublicLicensePolicy.grants(true, true, true, true, false, false));
        // Each pass clears one of the first four flags in turn, so any one of them alone blocks
        // the grant.
        for (int missing = 0; missing < 4; missing++) {
            boolean[] flags = {true, true, true, true};
            flags[missing] = false;
            assertFalse(PublicLicensePolicy.grants(flags[0], flags[1], flags[2], flags[3], true, true));
        }
    }
}
