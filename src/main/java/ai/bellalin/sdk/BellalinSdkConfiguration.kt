package ai.bellalin.sdk

import android.content.Context

/**
 * What the app hands to [BellalinSdk.initialize].
 */
class BellalinSdkConfiguration(val context: Context)
