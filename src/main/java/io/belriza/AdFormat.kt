/*
 * AdImpression's AdFormat constructor sends a constant's label, not its name, as the impression's
 * format.
 */
package io.belriza

/**
 * The ad formats the service knows, each sent by its label.
 */
enum class AdFormat(internal val label: String) {
    Banner("banner"),
    Interstitial("interstitial"),
    Rewarded("rewarded"),
    RewardedInterstitial("rewarded_interstitial"),
    AppOpen("app_open"),
    Native("native")
}
