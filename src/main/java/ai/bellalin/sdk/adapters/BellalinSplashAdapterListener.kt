/*
 * Splash listener type with exactly the base listener's callbacks and none added.
 */
package ai.bellalin.sdk.adapters

interface BellalinSplashAdapterListener:BellalinBaseAdapterListener
