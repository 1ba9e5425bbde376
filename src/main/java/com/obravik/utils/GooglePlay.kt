package com.obravik.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object GooglePlay {
    /** Opens an http(s) link as it is, or a package name's page in the Play Store app, else on the store's web page. */
    fun open(context: Context, target: String) {
        // Any target starting with "http", https included, opens as a link. Anything else is taken
        // as a package name.
        if (target.startsWith("http")) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
            return
        }
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$target")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$target")))
        }
    }
}
