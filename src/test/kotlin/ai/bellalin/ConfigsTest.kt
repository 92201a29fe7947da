/*
 * Tests the config classes built by ConfigFactory from JSON: which fields make each one valid, how
 * server adapters are split by bidding, and that the JSON mapping round-trips while leaving
 * derived and ignored fields out. A second part checks BellalinAdResponse parsing with its parser.
 * The last test runs the SDK against a partial server and then a full one, to show that a missing
 * or invalid config keeps the stored one, else the default, and that the stored copy survives in
 * the preferences.
 */
package ai.bellalin

import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.BaseModule
import ai.bellalin.core.ConfigType
import ai.bellalin.prime.ConfigFactory
import ai.bellalin.prime.PrimeModule
import ai.bellalin.prime.PrimePrefs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigsTest {

    /**
     * Each helper builds one config type from a JSON string and casts it to its class.
     */
    private fun client(json: String) = ConfigFactory.fromJson(ConfigType.MEDIATION_CLIENT, JSONObject(json)) as MediationClientConfig
    private fun server(json: String) = ConfigFactory.fromJson(ConfigType.MEDIATION_SERVER, JSONObject(json)) as MediationServerConfig
    private fun render(json: String) = ConfigFactory.fromJson(ConfigType.RENDER, JSONObject(json)) as RenderConfig

    @Test
    fun mediationClientConfigNeedsValidEventReportingBannerAndInterstitial() {
        assertTrue(client("{}").isValid())
        // A bad native section leaves the config valid; only event reporting, banner and
        // interstitial are checked.
        assertTrue(client("""{"native": {"windowBatchSize": -1}}""").isValid())
        assertFalse(client("""{"banner": {"windowBatchSize": -1}}""").isValid())
        assertFalse(client("""{"interstitial": {"showTimeOut": -1}}""").isValid())
        // An explicit null is invalid, while a missing key keeps the default and stays valid.
        assertFalse(client("""{"eventReporting": null}""").isValid())
        assertEquals(7, client("""{"eventReporting": {"maxRetries": 7}}""").eventReporting!!.maxRetries)
    }

    @Test
    fun mediationServerConfigNeedsCompleteAdaptersAndSplitsThemByBidding() {
        val adapters = """[{"networkId": "a", "adapterName": "A", "headerBidder": true, "timeout": 1},
            {"networkId": "b", "adapterName": "B", "headerBidder": false, "timeout": 1}]"""
        // Adapter a has headerBidder true and lands in hbAdapterMap, b has false and lands in
        // pbAdapterMap.
        val config = server("""{"adapters": $adapters, "adUnits": [{"adUnitId": "u", "refresh": 5, "hbNetworks": ["a"]}]}""")
        assertTrue(config.isValid())
        assertEquals(setOf("a"), config.hbAdapterMap!!.keys)
        assertEquals(setOf("b"), config.pbAdapterMap!!.keys)
        assertEquals(listOf("a"), config.adUnitMap!!["u"]!!.hbNetworks)
        // An empty object has no adapters and is invalid.
        assertFalse(server("{}").isValid())
        // An adapter without headerBidder is invalid.
        assertFalse(server("""{"adapters": [{"networkId": "a", "adapterName": "A", "timeout": 1}]}""").isValid())
        // An ad unit without adUnitId makes the config invalid even with an empty adapter list.
        assertFalse(server("""{"adapters": [], "adUnits": [{"refresh": 5}]}""").isValid())
    }

    @Test
    fun renderConfigNeedsItsMraidSettings() {
        // Defaults are valid; a null mraid, an empty URL or a negative retry count are not.
        assertTrue(render("{}").isValid())
        assertFalse(render("""{"mraid": null}""").isValid())
        assertFalse(render("""{"mraid": {"url": ""}}""").isValid())
        assertFalse(render("""{"mraid": {"retryCount": -1}}""").isValid())
    }

    @Test
    fun theJsonMappingRoundTripsNestedClassesListsAndSkipsIgnoredFields() {
        val json = JSONObject("""{"adapters": [{"networkId": "a", "adapterName": "A",
            "adapterMeta": {"appId": "x", "deep": {"k": [1, 2]}}, "headerBidder": true, "timeout": 3}], "adUnits": [{"adUnitId": "u", "refresh": 5, "hbNetworks": ["a", "b"]}]}""")
        val config = server(json.toString())
        // Reading hbAdapterMap first builds the derived map, yet it must not appear in the
        // serialized JSON.
        config.hbAdapterMap
        val out = config.toJson()!!
        // The serialized config must equal the input JSON exactly, nested objects and lists
        // included.
        assertEquals(json.toString(), out.toString())
        assertFalse(out.has("hbAdapterMap"))
        assertFalse(out.has("configType"))

        val response = BellalinAdResponse.createParser().parse(JSONObject("""{"requestId": "r", "auctionTimeout": 9,
            "ads": [{"lineItemId": "l", "s2s": true, "adm": "bQ==", "trackers": {"click": ["u"]}}]}"""), BellalinAdResponse::class.java)!!
        assertEquals("r", response.requestId)
        assertEquals(9L, response.auctionTimeout)
        // The "click" key of trackers maps to TRACKER_CLICK in adTrackers.
        assertEquals(listOf("u"), response.ads.single().adTrackers[BellalinAdResponse.AdTrackerType.TRACKER_CLICK])
        val ad = BellalinAdResponse.createParser().serialize(response)!!.getJSONArray("ads").getJSONObject(0)
        assertTrue(ad.getBoolean("s2s"))
        // adTrackers itself is not written back into the serialized ad.
        assertFalse(ad.has("adTrackers"))
        // An object where a list is expected makes fromJson return null.
        assertNull(ConfigFactory.fromJson(ConfigType.MEDIATION_SERVER, JSONObject("""{"adapters": {"not": "a list"}}""")))
    }

    @Test
    fun aMissingOrInvalidConfigKeepsTheStoredOneElseTheDefault() {
        // The partial stubs serve an invalid client config and no render config.
        val partial = TestHost.startServer("src/test/resources/partial")
        val activity = TestHost.activity()
        // TestHost.initialize is expected to return null here despite the partial configs.
        assertNull(TestHost.initialize(activity))
        // Nothing stored yet: the invalid client config and the missing render config are defaults.
        assertEquals(60000, (PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig).fetchTimeout)
        assertEquals(RenderConfig().mraid!!.url, (PrimeModule.getConfig(ConfigType.RENDER) as RenderConfig).mraid!!.url)

        val full = TestHost.startServer()
        // A forced refresh from the full server stores its values, such as fetchTimeout 5.
        runBlocking { PrimeModule.refreshConfigs(PrimeModule.getConfigTypes(), true) }
        assertEquals(5, (PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig).fetchTimeout)

        System.setProperty(BaseModule.CONFIGS_URL_PROPERTY, partial.configsUrl)
        runBlocking { PrimeModule.refreshConfigs(PrimeModule.getConfigTypes(), true) }
        // Back on the partial server, the stored fetchTimeout 5 and the full server's MRAID URL
        // are kept.
        assertEquals(5, (PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig).fetchTimeout)
        assertEquals("${full.baseUrl}/mraid.js", (PrimeModule.getConfig(ConfigType.RENDER) as RenderConfig).mraid!!.url)

        // What is stored is read back by the next start's preferences.
        val prefs = PrimeModule.createPrefs(activity, "${PrimeModule.getSdkName()}_configs") as PrimePrefs
        assertEquals(5, (prefs.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig).fetchTimeout)
        assertFalse(prefs.isExpired(ConfigType.MEDIATION_CLIENT))
        prefs.resetExpiry()
        assertTrue(prefs.isExpired(ConfigType.MEDIATION_CLIENT))
    }
}
