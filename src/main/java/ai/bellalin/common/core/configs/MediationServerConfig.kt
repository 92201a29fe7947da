package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigSerializer
import ai.bellalin.core.ConfigType
import ai.bellalin.core.FieldName
import ai.bellalin.core.ListFieldSerializer
import org.json.JSONObject

/**
 * Represents the configuration for the MediationServerConfig.
 *
 * This class stores the network adapters and ad units of the mediation.
 *
 * @property adapters List of network adapter configs.
 * @property adUnits List of ad unit configs.
 * @property pbAdapterMap Map of network id to the adapters that are not header bidders.
 * @property hbAdapterMap Map of network id to the header bidding adapters.
 * @property adUnitMap Map of ad unit id to ad unit configs.
 * @property type Returns the type of this configuration.
 */
@KeepFieldsAndConstructors
class MediationServerConfig: Config(ConfigType.MEDIATION_SERVER){
    /**
     * Converts this object to a [JSONObject].
     * @return The [JSONObject] representation of this object.
     */
    override fun toJson(): JSONObject? {
        return createSerializer().serialize(this)
    }

    override fun isValid(): Boolean {
        if (!super.isValid()) {
            return false
        }
        // A null adapters list makes the whole config invalid, while a null adUnits list is
        // accepted.
        if (adapters != null) {
            // Returns on the first invalid adapter; one bad entry rejects the whole config.
            adapters!!.forEach {
                if (!it.isValid()) {
                    return false
                }
            }
            adUnits?.forEach {
                if (!it.isValid()) return false
            }
            return true
        }
        return false
    }

    var adapters: MutableList<Adapters>? = null

    var adUnits: MutableList<AdUnits>? = null

    /**
     * Derived from adapters, so it is left out of serialization.
     */
    @IgnoreField
    var pbAdapterMap: HashMap<String, Adapters>? = null
        get() {
            // Built once on first read and cached; later edits to adapters are not reflected
            // unless the field is set back to null.
            if (field == null) {
                field =
                    adapters?.filter { adapter -> adapter.headerBidder == false }?.associateByTo(HashMap<String, Adapters>()) { it.networkId!! }
                        ?: hashMapOf()
            }
            return field
        }

    @IgnoreField
    var hbAdapterMap: HashMap<String, Adapters>? = null
        get() {
            // Cached on first read like pbAdapterMap, holding only adapters with headerBidder
            // true.
            if (field == null) {
                field =
                    adapters?.filter { adapter -> adapter.headerBidder == true }?.associateByTo(HashMap<String, Adapters>()) { it.networkId!! }
                        ?: hashMapOf()
            }
            return field
        }

    @IgnoreField
    var adUnitMap: HashMap<String, AdUnits>? = null
        get() {
            if (field == null) {
                // Keyed by adUnitId with the last duplicate winning; a null adapter list or unit
                // list yields an empty map rather than null.
                field = adUnits?.associateByTo(HashMap<String, AdUnits>()) { it.adUnitId!! } ?: hashMapOf()
            }
            return field
        }

    @KeepFieldsAndConstructors
    class Adapters {
        fun isValid(): Boolean {
            return networkId != null && adapterName != null && headerBidder != null && timeout != null
        }

        var networkId: String? = null
        var adapterName: String? = null
        var adapterMeta: JSONObject = JSONObject()
        var headerBidder: Boolean? = null
        var timeout: Long? = null
    }

    @KeepFieldsAndConstructors
    class AdUnits {
        fun isValid(): Boolean = adUnitId != null
        var adUnitId: String? = null
        var refresh: Long? = null
        var hbNetworks: MutableList<String>? = null
    }

    override val type: String
        get() = ConfigType.MEDIATION_SERVER.toString()

    /**
     * Provides the serializer for this class.
     */
    companion object {

        /**
         * Creates a serializer for this class.
         * @return The configuration serializer.
         */
        fun createSerializer(): ConfigSerializer<MediationServerConfig> {
            // Lists need explicit element types and suppliers because the generic type is erased
            // at runtime; hbNetworks is registered against AdUnits, not this class.
            return ConfigSerializer<MediationServerConfig>()
                    .addField(
                        FieldName("adapters", MediationServerConfig::class.java), ListFieldSerializer(
                            AdaptersListSupplier(),
                            Adapters::class.java
                        )
                    )
                    .addField(
                        FieldName("adUnits", MediationServerConfig::class.java),
                        ListFieldSerializer(
                            AdUnitsListSupplier(),
                            AdUnits::class.java
                        )
                    )
                    .addField(
                        FieldName("hbNetworks", AdUnits::class.java),
                        ListFieldSerializer(
                            StringListSupplier(),
                            String::class.java
                        )
                    )
        }
    }
}
