/*
 * Logs a "rate" event to Firebase Analytics, with the user's answer as its boolean "value"
 * parameter.
 */
package com.obravik.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.obravik.CoreApplication

object AnalyticsUtils {
    fun rateEvent(value: Boolean) {
        val params = Bundle().apply { putBoolean("value", value) }
        FirebaseAnalytics.getInstance(CoreApplication.instance).logEvent("rate", params)
    }
}
