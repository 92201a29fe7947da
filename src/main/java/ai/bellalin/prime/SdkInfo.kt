/*
 * Fixed SDK metadata: a product type and a mediation version string.
 */
package ai.bellalin.prime

import ai.bellalin.core.SdkMetadata

object SdkInfo : SdkMetadata(
    productType = "bellalin",
    mediationVersion = "p-a-1.0.0-beta2"
)
