/*
 * Shared base for the app's screens that loads and shows AdMob ads, runs an in-app purchase for
 * donations, and lets the user pick the night mode. Ad unit ids come from remote config under the
 * keys the subclass passes in. When an interstitial closes, or when showInterstitial finds none
 * loaded, control moves on through the listener given to setAdListener, so that listener must be
 * set first. A donation goes from the dialog through a fresh BillingClient's connect, details
 * query and billing flow. Its result returns to onPurchasesUpdated, which stores god mode in
 * TinyDB and drops the banner and interstitial; the theme choice is stored under KEY.THEME and
 * applied at once.
 */
package com.obravik.app

import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.constance.KEY

/** Ads, donations, theme and exit; the ad unit ids are remote values under bannerKey and interstitialKey. */
abstract class BaseActivity(private val bannerKey: String, private val interstitialKey: String) :
    AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * The subclass's way to move on after an interstitial, called both when a shown ad closes and
     * when none was loaded.
     */
    interface OnAdCloseListener {
        fun gotoNextScreen()
    }

    /**
     * Null until setAdListener is called; while null, neither closing an ad nor showInterstitial
     * without an ad moves the user on.
     */
    private var adCloseListener: OnAdCloseListener? = null
    /**
     * Set to null after a purchase, so showInterstitial then moves on at once instead of showing
     * an ad.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept only so that a purchase can take the banner out of its container.
     */
    private var bannerAdView: View? = null

    fun setAdListener(listener: OnAdCloseListener) {
        adCloseListener = listener
    }

    /**
     * Open so a subclass can load more ads; this base loads only the interstitial.
     */
    open fun loadADS() {
        loadInterstitial()
    }

    fun loadInterstitial() {
        // Each call builds a new ad and replaces the previous one, so only the latest load can be
        // shown.
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = FirebaseRemoteConfig.getInstance().getString(interstitialKey)
            adListener = object : AdListener() {
                override fun onAdClosed() {
                    adCloseListener?.gotoNextScreen()
                }
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Each call adds one more AdView to the container; only the last one is remembered in
     * bannerAdView for removal on purchase.
     */
    fun loadBannerADMOB(container: ViewGroup) {
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = FirebaseRemoteConfig.getInstance().getString(bannerKey)
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
        bannerAdView = adView
    }

    /** Shows a loaded interstitial, whose closing leads on; with none loaded, leads on at once. */
    fun showInterstitial() {
        val ad = interstitialAd
        if (ad != null && ad.isLoaded) {
            ad.show()
        } else {
            adCloseListener?.gotoNextScreen()
        }
    }

    fun showDonateDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.donate)
            .setItems(KEY.PRODUCTS.toTypedArray()) { _, which -> purchase(KEY.PRODUCTS[which]) }
            .show()
    }

    /**
     * A new client per purchase, with this activity as its listener: connect, then query the sku's
     * details, then launch the flow.
     */
    private fun purchase(sku: String) {
        val client = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Any setup code other than OK shows the billing toast and ends the purchase.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    return showBillingUnavailable()
                }
                val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(BillingClient.SkuType.INAPP).build()
                client.querySkuDetailsAsync(params) { _, details ->
                    val skuDetails = details?.firstOrNull() ?: return@querySkuDetailsAsync showBillingUnavailable()
                    // The outcome does not return here; the client reports it to
                    // onPurchasesUpdated.
                    client.launchBillingFlow(this@BaseActivity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
                }
            }

            override fun onBillingServiceDisconnected() {
                showBillingUnavailable()
            }
        })
    }

    /**
     * Posted to the UI thread so that it can be called from any billing callback.
     */
    private fun showBillingUnavailable() = runOnUiThread {
        Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_SHORT).show()
    }

    /** A purchase of one of KEY.PRODUCTS turns god mode on: no more ads or Purchase item. */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Counts only purchases in the PURCHASED state that name a sku in KEY.PRODUCTS; a pending
        // purchase or a null list leaves god mode off.
        val bought = purchases.orEmpty().any { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.any { it in KEY.PRODUCTS }
        }
        if (result.responseCode == BillingClient.BillingResponseCode.OK && bought) {
            // Stored rather than held in memory, so isGodMode keeps it across restarts.
            CoreApplication.instance.tinyDB.putBoolean(KEY.GOD_MODE, true)
            (bannerAdView?.parent as? ViewGroup)?.removeView(bannerAdView)
            interstitialAd = null
            // Makes the options menu get prepared again, so that it can reflect god mode.
            invalidateOptionsMenu()
        }
    }

    fun showThemeSettingDialog() {
        // Index order matches the entries of R.array.themes, so item 1 gives MODE_NIGHT_YES; a
        // current mode not in this array gives index -1, with no item checked.
        val modes = intArrayOf(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AlertDialog.Builder(this)
            .setTitle(R.string.theme)
            .setSingleChoiceItems(R.array.themes, modes.indexOf(AppCompatDelegate.getDefaultNightMode())) { dialog, which ->
                CoreApplication.instance.tinyDB.putInt(KEY.THEME, modes[which])
                // Dismissed before the mode is set, as setting it can recreate the activity under
                // the dialog.
                dialog.dismiss()
                AppCompatDelegate.setDefaultNightMode(modes[which])
            }
            .show()
    }

    fun exit() {
        finish()
    }
}
