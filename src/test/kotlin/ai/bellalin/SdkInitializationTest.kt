/*
 * Checks SDK initialization against TestHost's server: use before it is refused, it fails while
 * the config server is down, a concurrent second call is refused, it leaves configs and adapter
 * states behind, and a response can later ask for a refetch. The tests run in name order because
 * a_ must see an SDK that nothing has initialized yet, while b_ only makes sure it is initialized.
 */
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
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import ai.bellalin.ads.listeners.BellalinInterstitialAdListener
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SdkInitializationTest {

    @Test
    fun a_initializesFromTheConfigServerOnce() {
        val activity = TestHost.activity()
        assertThrows(SdkNotInitializedException::class.java) { BellalinInterstitial(activity, "interstitial") }

        // While the config server is down initialization fails; once it answers, a retry succeeds.
        TestHost.startServer().stop()
        assertNotNull(TestHost.initialize(activity))
        // The first use of server starts a new one and repoints the property, so the next attempt
        // can succeed.
        val server = TestHost.server

        var whileRunning: Error? = null
        val initialized = TestHost.initializing(activity)
        BellalinSdk.initialize(BellalinSdkConfiguration(activity), object : BellalinSdkInitializationListener {
            override fun onComplete(error: Error?) { whileRunning = error }
        })
        // The second call is answered at once with an error while the first keeps running.
        assertTrue(whileRunning!!.message!!.contains("being initialized"))
        // The first attempt then completes without error.
        assertNull(initialized())

        val client = PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig
        assertEquals("${server.baseUrl}/bid", client.url)
        assertEquals(3, (PrimeModule.getConfig(ConfigType.MEDIATION_SERVER) as MediationServerConfig).adapters!!.size)
        // A successful fetch records when the mediation server config was last updated.
        assertNotNull(PrimeModule.sharedPrefs!!.lastUpdatedAt(ConfigType.MEDIATION_SERVER))
        assertEquals(mapOf("Bellalin" to true, "Sample" to true), AdapterInitManager.getInitMap())
        assertEquals("1.0.0-beta2", BellalinSdk.getSDKVersion())
        assertEquals("p-a-1.0.0-beta2", PrimeVersionInfo.getVersionString())
        // After initialization, making an ad no longer throws.
        BellalinInterstitial(activity, "interstitial")

        // Another initialization starts nothing and hears that the SDK is ready.
        assertNull(TestHost.initialize(activity))
    }

    @Test
    fun b_aResponseAskingForItRefetchesTheMediationServerConfig() {
        val activity = TestHost.activity()
        TestHost.ensureInitialized(activity)
        val before = PrimeModule.sharedPrefs!!.lastUpdatedAt(ConfigType.MEDIATION_SERVER)!!
        // Lets the clock move on, so that a refetch gets a strictly later timestamp than before.
        Thread.sleep(5)
        var loaded = false
        BellalinInterstitial(activity, "interstitial-refresh-config").apply {
            setAdListener(object : BellalinInterstitialAdListener() {
                override fun onAdLoadSucceeded(ad: BellalinInterstitial) { loaded = true }
            })
            load()
        }
        assertTrue(TestHost.idleUntil { loaded })
        // A later timestamp shows that the config was fetched again during this load.
        assertTrue(PrimeModule.sharedPrefs!!.lastUpdatedAt(ConfigType.MEDIATION_SERVER)!! > before)
    }
}
