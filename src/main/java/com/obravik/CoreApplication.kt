package com.obravik

import android.app.Application
import android.media.RingtoneManager
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import com.obravik.constance.KEY
import com.obravik.utils.TinyDB

class CoreApplication : Application() {
    lateinit var tinyDB: TinyDB

    /**
     * The purchase check: true only once the billing client has reported one of KEY.PRODUCTS as bought.
     */
    val isGodMode: Boolean
        get() = tinyDB.getBoolean(KEY.GOD_MODE)

    override fun onCreate() {
        super.onCreate()
        // Set first, so BaseActivity and the utilities can reach CoreApplication.instance. Reading
        // the lateinit instance before this line throws.
        instance = this
        tinyDB = TinyDB(this)
        // Set before any activity reads it; the picker lists ringtones, so the default is the default ringtone.
        val stored = tinyDB.getString(KEY.RINGTONE)
        GlobalData.ringtone = if (stored.isEmpty()) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) else Uri.parse(stored)
        // Applied at start, so the first activity already opens in the stored theme. With nothing
        // stored, the system setting is followed.
        AppCompatDelegate.setDefaultNightMode(tinyDB.getInt(KEY.THEME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))
    }

    companion object {
        lateinit var instance: CoreApplication
            private set
    }
}
