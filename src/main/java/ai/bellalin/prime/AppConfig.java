/*
 * Holds compile-time constants: debug and test switches, application id, build type, version name,
 * and bid and configs endpoints in Ai and Cn pairs.
 */
package ai.bellalin.prime;

public final class AppConfig {
  /**
   * Java inlines these constants at use sites, so classes that read them must be recompiled after
   * a change.
   */
  public static final boolean debug = false;

  public static final String applicationId = "ai.bellalin.prime";

  public static final String buildType = "release";

  /**
   * Nothing in this class chooses between the Ai and Cn endpoints.
   */
  public static final String bidUrlAi = "https://wa.global-host.example/bid";

  public static final String bidUrlCn = "https://wa.cn-host.example/bid";

  public static final String configsUrlAi = "https://wc.global-host.example/configs";

  public static final String configsUrlCn = "https://wc.cn-host.example/configs";

  public static final boolean testMode = false;

  public static final String versionName = "1.0.0-beta2";
}
