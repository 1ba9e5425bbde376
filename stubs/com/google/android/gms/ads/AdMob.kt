// Stand-in for the AdMob SDK: the ad service is not rebuilt, so every load finds no ad and tells its
// listener so, and nothing goes to the network.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

private const val ERROR_CODE_NO_FILL = 3

open class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        @JvmField
        val BANNER = AdSize()
    }
}

/** A banner: an empty view that the banner container holds. */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String = ""

    /** Finds no ad, so the banner stays empty. */
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null

    /** Never true, as no load finds an ad. */
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest) {
        adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
    }

    fun show() {}
}
