// Stand-in for the Mobile Ads API com.google.android.gms.ads (play-services-ads-api is not served):
// the callback of MobileAds.initialize.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
