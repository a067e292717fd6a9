// Stand-in for the Mobile Ads API com.google.android.gms.ads (play-services-ads-api is not served):
// initialising completes at once; AdView loads nothing and shows a solid placeholder of its size.
package com.google.android.gms.ads

import android.content.Context
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import kotlin.math.roundToInt

object MobileAds {
    @JvmStatic fun initialize(context: Context) = Unit

    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus())
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)

        /** [width] dp wide; 15 % of the screen height, between 50 and 90 dp, high. */
        @JvmStatic fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (context.resources.configuration.screenHeightDp * 15 / 100).coerceIn(50, 90))
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    private var size: AdSize? = null
    val adSize: AdSize? get() = size

    init { setBackgroundColor(0xFFDDDDDD.toInt()) }

    fun setAdSize(adSize: AdSize) {
        size = adSize
        requestLayout()
    }

    fun loadAd(request: AdRequest) = Unit
    fun destroy() = Unit

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((size.width * density).roundToInt(), widthMeasureSpec),
            resolveSize((size.height * density).roundToInt(), heightMeasureSpec),
        )
    }
}
