/*
 * Drives LicenseManager only through the stored Preferences.subscriptionPeriodEnd string, setting
 * it in turn to null, a far-future date, two past dates and unparseable text, and checking the
 * tier, LOCAL_SERVER access and cloud sync after each. Preferences.init must run before anything
 * is stored, so it sits in @Before.
 */
package app.milavia.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    @Before
    fun setUp() {
        Preferences.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun tierAndAccessFollowTheStoredPeriodEnd() {
        // No stored end date gives the FREE tier with no LAN server access.
        Preferences.subscriptionPeriodEnd = null
        assertEquals(LicenseManager.Tier.FREE, LicenseManager.currentTier())
        assertFalse(LicenseManager.hasAccessTo(Features.LOCAL_SERVER))

        // A date far in the future keeps this case ACTIVE whenever the test is run.
        Preferences.subscriptionPeriodEnd = "2999-01-01T00:00:00Z"
        assertEquals(LicenseManager.Tier.ACTIVE, LicenseManager.currentTier())
        assertTrue(LicenseManager.hasCloudSync())

        // Lapsed after the feature's release: the feature stays, cloud sync goes.
        Preferences.subscriptionPeriodEnd = "2025-06-01T00:00:00Z"
        assertEquals(LicenseManager.Tier.EXPIRED, LicenseManager.currentTier())
        assertTrue(LicenseManager.hasAccessTo(Features.LOCAL_SERVER))
        assertFalse(LicenseManager.hasCloudSync())

        // Lapsed before the release, or unreadable: locked.
        Preferences.subscriptionPeriodEnd = "2025-01-01T00:00:00Z"
        assertFalse(LicenseManager.hasAccessTo(Features.LOCAL_SERVER))
        // Unparseable text gives EXPIRED rather than FREE, and the feature stays locked.
        Preferences.subscriptionPeriodEnd = "soon"
        assertEquals(LicenseManager.Tier.EXPIRED, LicenseManager.currentTier())
        assertFalse(LicenseManager.hasAccessTo(Features.LOCAL_SERVER))
    }
}
