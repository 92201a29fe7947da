/*
 * Returns itself as the base info and builds its version string as SdkInfo's versionPrefix and
 * sdkVersion joined by a hyphen.
 */
package ai.bellalin.prime

import ai.bellalin.core.BaseInfo

object PrimeVersionInfo : BaseInfo(){
  override fun getBasePrimeSdkInfo(): BaseInfo {
    return this
  }

  override fun getVersionString(): String {
    with (SdkInfo) {
      return "${versionPrefix}-${sdkVersion}"
    }
  }
}
