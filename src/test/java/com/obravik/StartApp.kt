package com.obravik

import android.app.Activity
import android.media.RingtoneManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The app's start: launches the manifest's MAIN/LAUNCHER activity as the Android launcher does, and
 * prints the texts that its screen shows. Run by name: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Robolectric ships no sound files: give the default sound its media info.
        val sound = DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        // The shadow player fails on a data source that has no media info, so the default sound
        // gets some here.
        ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo(3000, 0))
        // Fails with a null error if the manifest has no MAIN/LAUNCHER activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // Passing the launch intent gives the activity the same intent the launcher would.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden group's children are skipped too, even if they are visible themselves.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
