/*
 * Robolectric tests that drive the app through its screens: the intro, picking and playing a
 * sound, the options and power toggle, ChargerService, the menu items, donation and the Back
 * button. Each MediaPlayer that the app creates is collected in players by a shadow hook, so tests
 * can follow its state. setUp empties the stub remote config's single shared instance, so no
 * values carry over from an earlier test. A test that needs a remote value sets it before building
 * MainActivity. Started services do not run by themselves here, so runService creates them and
 * lists them as running.
 */
package com.obravik

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.*
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.app.*
import com.obravik.constance.KEY
import com.obravik.service.ChargerService
import com.obravik.service.ServiceController
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Its tinyDB is the store that the assertions read and write directly.
     */
    private val app = RuntimeEnvironment.getApplication() as CoreApplication
    /**
     * Its id, 7, is what the expected "Sound: 7" titles end with.
     */
    private val sound = Uri.parse("content://media/internal/audio/media/7")
    /**
     * Every player created, in creation order, so players.last() is the newest.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        // Robolectric ships no sound files: every sound gets three seconds of media info.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Records each player as it is created, before the app starts it.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(emptyMap())
    }

    /**
     * setup takes the activity through create, start, resume and visible, so its views and options
     * menu exist.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Flattens the view tree depth-first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * The first shown Button with exactly this text; throws if there is none.
     */
    private fun button(activity: Activity, text: String) =
        views(activity.window.decorView).first { it is Button && it.text == text && it.isShown }

    /**
     * Runs main-looper tasks due within this many milliseconds and moves the clock forward; with
     * 0, only tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun menu(activity: Activity) = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    /**
     * Fails with a cast error if the latest dialog isn't an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Removes the started activity from the queue, so the next call sees the one after; fails if
     * none was started.
     */
    private fun nextActivity(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    /** Plays the system's part: runs the started service and lists it as running. */
    private fun runService(intent: Intent) = Robolectric.buildService(ChargerService::class.java, intent).create().startCommand(0, 1).also {
        val info = ActivityManager.RunningServiceInfo().apply { service = intent.component!! }
        // Listing it as running is what lets code that asks the ActivityManager see the service as
        // on.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    @Test
    fun introShowsOnFirstStartOnlyAndLeadsToMain() {
        // No INTRO flag is stored yet, so the first slide's title is shown.
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        assertTrue(views(intro.window.decorView).any { it is TextView && it.text == app.getString(R.string.title_intro_1) })
        // Done is shown only on the last slide, so here it appears after one Next.
        button(intro, "Next").performClick()
        button(intro, "Done").performClick()
        assertEquals(MainActivity::class.java.name, nextActivity(intro))
        assertTrue(intro.isFinishing)
        assertTrue(app.tinyDB.getBoolean("INTRO"))

        // With INTRO stored, a fresh intro goes straight to Main and finishes, without any click.
        val later = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextActivity(later))
        assertTrue(later.isFinishing)
    }

    @Test
    fun storedSoundIsShown() {
        app.tinyDB.putString(KEY.RINGTONE, sound.toString())
        // Run again so that GlobalData.ringtone is read from the stored value before main opens.
        app.onCreate()
        // Robolectric titles a media sound with its id.
        assertEquals("Sound: 7", main().findViewById<TextView>(R.id.tvPath).text)
    }

    @Test
    fun pickedSoundIsStoredAndShownAndSilentKeepsIt() {
        val main = main()
        main.findViewById<Button>(R.id.btnSelect).performClick()
        // The picker request made by Select, answered twice below.
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)

        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound))
        // An OK result with no picked URI must leave the earlier sound in place.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent())
        assertEquals(sound, GlobalData.ringtone)
        assertEquals(sound.toString(), app.tinyDB.getString(KEY.RINGTONE))
        assertEquals("Sound: 7", main.findViewById<TextView>(R.id.tvPath).text)
    }

    @Test
    fun playStopsAfterTheSoundsDurationCountedFromTheLastPlay() {
        val play = main().findViewById<Button>(R.id.btnPlay)
        play.performClick()
        idle(2000)
        // single fails unless exactly one player is playing after the first Play.
        val player = players.map { shadowOf(it) }.single { it.state == ShadowMediaPlayer.State.STARTED }
        // A second Play cancels the first timer: the sound still plays when that one would have ended.
        play.performClick()
        // Clock at 4000 ms: past the 3000 ms where the first Play's timer would end, but 1000 ms
        // before the second one ends at 5000.
        idle(2000)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // Clock at 5100 ms, past 2000 + 3000, so the player has stopped.
        idle(1100)
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.state)
    }

    @Test
    fun optionsAreStoredAndShownAgain() {
        // Clicking the box checks it, which should store KEY.PLUG.
        main().findViewById<CheckBox>(R.id.cbChargePlugin).performClick()
        assertTrue(app.tinyDB.getBoolean(KEY.PLUG))
        val again = main()
        // A fresh screen reads both options back; unplug was never touched and stays off.
        assertTrue(again.findViewById<CheckBox>(R.id.cbChargePlugin).isChecked)
        assertFalse(again.findViewById<CheckBox>(R.id.cbChargeUnplug).isChecked)
    }

    @Test
    fun powerButtonStartsAndStopsTheService() {
        // Turning the toggle on should start ChargerService and store IS_ON.
        main().findViewById<ToggleButton>(R.id.btnPower).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(ChargerService::class.java.name, started.component!!.className)
        assertTrue(app.tinyDB.getBoolean(KEY.IS_ON))
        // The service runs only through runService; it must then be in the foreground with a
        // notification.
        val service = runService(started).get()
        val notification = shadowOf(service).lastForegroundNotification
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // A fresh screen shows the toggle on; clicking it again turns it off.
        val power = main().findViewById<ToggleButton>(R.id.btnPower)
        assertTrue(power.isChecked)
        power.performClick()
        assertEquals(ChargerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(app.tinyDB.getBoolean(KEY.IS_ON))
    }

    @Test
    fun serviceControllerClearsTheFlagButStartsAndStopsOnlyOnAChange() {
        app.tinyDB.putBoolean(KEY.IS_ON, true)
        // Nothing is listed as running, so stop clears the flag but stops no service.
        ServiceController.instance.stop()
        assertFalse(app.tinyDB.getBoolean(KEY.IS_ON))
        assertEquals(null, shadowOf(app).nextStoppedService)

        // Now listed as running, so start sends no start request.
        runService(Intent(app, ChargerService::class.java))
        ServiceController.instance.start()
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun chargerEventsPlayOnlyWhenTheirOptionIsOn() {
        // Only the plug option is on; unplug stays off.
        app.tinyDB.putBoolean(KEY.PLUG, true)
        runService(Intent(app, ChargerService::class.java))
        // The newest player is the one the service made when it started.
        val player = shadowOf(players.last())
        // Unplugging, with its option off, leaves the player idle; idle() delivers the broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle()
        assertEquals(ShadowMediaPlayer.State.IDLE, player.state)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
    }

    @Test
    fun aboutAndGuideOpenWhenNoInterstitialIsLoaded() {
        val main = main()
        // The ad stub never loads an interstitial, so each item opens its screen at once.
        shadowOf(main).clickMenuItem(R.id.action_about)
        assertEquals(AboutActivity::class.java.name, nextActivity(main))
        shadowOf(main).clickMenuItem(R.id.action_guide)
        assertEquals(GuideActivity::class.java.name, nextActivity(main))
    }

    @Test
    fun themeChoiceIsSetAndStored() {
        shadowOf(main()).clickMenuItem(R.id.action_theme)
        // Clicks position 1 of the theme list, which maps to MODE_NIGHT_YES.
        latestDialog().listView.performItemClick(null, 1, 1)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Falls back to 0, not to any of the three modes, so a missing value fails the check.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, app.tinyDB.getInt(KEY.THEME, 0))
    }

    @Test
    fun donationIsUnavailableUntilAPurchaseIsReported() {
        val main = main()
        shadowOf(main).clickMenuItem(R.id.action_purchase)
        val list = latestDialog().listView
        // The list shows the product ids in KEY.PRODUCTS order.
        assertEquals(KEY.PRODUCTS, (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // With no Play billing service here, the purchase ends in the billing-unavailable toast
        // and god mode stays off.
        list.performItemClick(null, 0, 0)
        idle()
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast())
        assertFalse(app.isGodMode)

        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // A purchaseState of 0 is what the billing library reads as PURCHASED; productId supplies
        // the sku.
        main.onPurchasesUpdated(ok, mutableListOf(Purchase("""{"productId":"${KEY.PRODUCTS[1]}","purchaseState":0}""", "")))
        idle()
        assertTrue(app.isGodMode)
        // Once god mode is on, the Purchase item is hidden and the banner is taken out of its
        // container.
        assertFalse(menu(main).findItem(R.id.action_purchase).isVisible)
        assertEquals(0, main.findViewById<FrameLayout>(R.id.bannerAdViewContainer).childCount)
    }

    @Test
    fun proItemShowsOnlyWithARemoteLink() {
        // With no MENU_PRO value, the remote string is empty and the Pro item is hidden.
        assertFalse(menu(main()).findItem(R.id.action_pro).isVisible)
        val link = "https://play.google.com/store/apps/details?id=com.example.pro"
        // Set before building main, because the menu reads it when it is created.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("MENU_PRO" to link))
        val main = main()
        assertTrue(menu(main).findItem(R.id.action_pro).isVisible)
        shadowOf(main).clickMenuItem(R.id.action_pro)
        // An http link is opened as it is, not as a store page.
        assertEquals(link, shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    @Config(instrumentedPackages = ["com.obravik"]) // so that the app's System.currentTimeMillis follows Robolectric's clock
    fun backAsksForARatingOnceThenExitsOnTwoPressesWithinTwoSeconds() {
        // RATE set to true turns the rating prompt on for Back.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("RATE" to true))
        val rated = main()
        rated.onBackPressed()
        assertEquals(app.getString(R.string.do_you_like), latestDialog().findViewById<TextView>(android.R.id.message)!!.text)
        // The negative button here opens the app's store page, records click_rate and finishes the
        // screen.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("market://details?id=" + app.packageName, shadowOf(rated).nextStartedActivity.dataString)
        assertTrue(app.tinyDB.getBoolean("click_rate"))
        assertTrue(rated.isFinishing)

        // With click_rate stored, Back no longer asks for a rating and falls back to
        // press-twice-to-exit.
        val main = main()
        idle(2100) // Robolectric's clock starts near zero, where even a first Back would count as a second.
        main.onBackPressed()
        assertEquals(app.getString(R.string.msg_press_one_again), ShadowToast.getTextOfLatestToast())
        // More than two seconds pass, so the next Back counts as a first press again and only
        // shows the toast.
        idle(2100)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        // A second press within two seconds finishes the screen.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun bannerLoadsOutsideGodMode() {
        // Outside god mode, the banner container's first child is the AdView.
        assertTrue(main().findViewById<FrameLayout>(R.id.bannerAdViewContainer).getChildAt(0) is AdView)
    }
}
