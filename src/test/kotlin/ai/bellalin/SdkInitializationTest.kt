package ai.bellalin

import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.ConfigType
import ai.bellalin.prime.AdapterInitManager
import ai.bellalin.prime.PrimeModule
import ai.bellalin.prime.PrimeVersionInfo
import ai.bellalin.sdk.BellalinSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkInitializationTest {

    @Test
    fun initializesFromTheConfigServerOnce() {
        val server = TestHost.startServer()
        val activity = TestHost.activity()
        assertThrows(SdkNotInitializedException::class.java) { BellalinInterstitial(activity, "interstitial") }

        assertNull(TestHost.initialize(activity)[0])

        val client = PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig
        assertEquals("${server.baseUrl}/bid", client.url)
        assertEquals(3, (PrimeModule.getConfig(ConfigType.MEDIATION_SERVER) as MediationServerConfig).adapters!!.size)
        assertNotNull(PrimeModule.sharedPrefs!!.lastUpdatedAt(ConfigType.MEDIATION_SERVER))
        assertEquals(mapOf("Bellalin" to true, "Sample" to true), AdapterInitManager.getInitMap())
        assertEquals("1.0.0-beta2", BellalinSdk.getSDKVersion())
        assertEquals("p-a-1.0.0-beta2", PrimeVersionInfo.getVersionString())
        BellalinInterstitial(activity, "interstitial")

        // A second initialization is refused and told why.
        val second = TestHost.initialize(activity)[0]
        assertTrue(second!!.message!!.contains("already initialized"))
        server.stop()
    }
}
