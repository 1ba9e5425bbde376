/*
 * Main screen where the user picks an alert sound, previews it, sets plug and unplug checkboxes,
 * and starts or stops ChargerService. The chosen sound lives in GlobalData.ringtone and is written
 * to tinyDB under KEY.RINGTONE; both updatePath and playRingtone read it, so it must already be
 * assigned when onCreate runs. Checkbox states are loaded from tinyDB at start and written back on
 * each change. The About and Guide menu items only record mScreen and call showInterstitial;
 * gotoNextScreen then opens whichever screen mScreen names.
 */
package com.obravik.app

import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.GlobalData
import com.obravik.app.BaseActivity.OnAdCloseListener
import com.obravik.app.databinding.ActivityMainBinding
import com.obravik.constance.KEY
import com.obravik.service.ChargerService
import com.obravik.service.ServiceController
import com.obravik.utils.AnalyticsUtils
import com.obravik.utils.GooglePlay
import com.obravik.utils.LogUtil
import com.obravik.utils.TouchEffect

class MainActivity : BaseActivity("BANNER_ADMOB", "INTERSTITIAL_ADMOB"), OnClickListener, OnAdCloseListener
{
    private lateinit var binding: ActivityMainBinding
    // One player is reused for every preview: playRingtone resets it each time, and onDestroy
    // releases it, after which it must not be used.
    private val mediaPlayer = MediaPlayer()
    // Stops a preview after one playback length. It is cancelled before each new preview and in
    // onDestroy, so a leftover timer cannot stop a newer track or a released player.
    var alarmStopperTimer: CountDownTimer? = null
    // Target of the pending navigation, set by the menu before showInterstitial. While it is null,
    // gotoNextScreen does nothing; it is never cleared, so a later call reopens the same screen.
    private var mScreen: SCREEN? = null
    // Time of the last back press in milliseconds. Its initial value of 0 means the first press
    // always falls outside the 2000 ms window and shows the toast.
    private var mBackPressed: Long = 0

    enum class SCREEN {
        ABOUT, GUIDE
    }

    override fun gotoNextScreen() {
        if (mScreen === SCREEN.ABOUT) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else if (mScreen === SCREEN.GUIDE) {
            startActivity(Intent(this, GuideActivity::class.java))
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.title = getString(R.string.app_name)

        setAdListener(this)
        // God mode skips ad loading entirely, and onPrepareOptionsMenu hides the purchase item in
        // that case.
        if (CoreApplication.instance.isGodMode) {
            LogUtil.d("Run in god mode")
        } else {
            loadADS()
        }

        // updatePath reads GlobalData.ringtone, and a lateinit read before assignment throws.
        updatePath()
        loadSetting()
        binding.btnSelect.setOnClickListener {
            // The picker is passed the current sound as both the existing and the default choice,
            // so it opens with that sound checked; the result arrives in onActivityResult under
            // PICK_SOUND_CODE.
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, GlobalData.ringtone)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, GlobalData.ringtone)
            startActivityForResult(intent, PICK_SOUND_CODE)
        }
        binding.btnPlay.setOnClickListener {
            playRingtone()
        }

        // The toggle acts on the service's current running state and then re-reads that state for
        // the button, rather than flipping the checked flag itself.
        TouchEffect.attach(binding.btnPower, TouchEffect.TouchCallback {
            if (ServiceController.instance.isMyServiceRunning(ChargerService::class.java)) {
                ServiceController.instance.stop()
            } else {
                ServiceController.instance.start()
            }

            updatePowerButtonStatus()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled before release so that onFinish cannot call stop on a released
        // player.
        alarmStopperTimer?.cancel()
        mediaPlayer.release()
    }

    override fun loadADS()
    {
        LogUtil.d()
        loadInterstitial()
        loadBannerADMOB(binding.bannerAdViewContainer)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val purchaseItem = menu.findItem(R.id.action_purchase)
        val guideItem = menu.findItem(R.id.action_guide)
        val proItem = menu.findItem(R.id.action_pro)
        if (purchaseItem != null) purchaseItem.isVisible = !CoreApplication.instance.isGodMode
        if (guideItem != null) {
            guideItem.isVisible = true
        }

        // Both items must exist for the change to apply. A non-empty remote MENU_PRO shows Pro and
        // moves Guide into the overflow; an empty value hides Pro and leaves Guide where the menu
        // resource puts it.
        if (proItem != null && guideItem != null) {
            if (!TextUtils.isEmpty(FirebaseRemoteConfig.getInstance().getString("MENU_PRO"))) {
                guideItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                proItem.isVisible = true
            } else {
                proItem.isVisible = false
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_about) {
            mScreen = SCREEN.ABOUT
            showInterstitial()
            return true
        } else if (id == R.id.action_purchase) {
            showDonateDialog()
            return true
        } else if (id == R.id.action_guide) {
            mScreen = SCREEN.GUIDE
            showInterstitial()
            return true
        } else if (id == R.id.action_pro) {
            // This is the same remote value that made the item visible, passed as-is to
            // GooglePlay.open.
            val url = FirebaseRemoteConfig.getInstance().getString("MENU_PRO")
            GooglePlay.open(this, url)
            return true
        } else if (id == R.id.action_theme) {
            showThemeSettingDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed()
    {
        // The rate dialog replaces double-press-to-exit only while the remote RATE flag is true
        // and click_rate is unset. Cancelling the dialog with Back or an outside tap leaves
        // click_rate unset, so it appears again on the next back press.
        if (!CoreApplication.instance.tinyDB.getBoolean("click_rate") &&
                FirebaseRemoteConfig.getInstance().getBoolean("RATE"))
        {
            val dialog = AlertDialog.Builder(this)
                    .setMessage(getString(R.string.do_you_like))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.rate) + " 4* 5*") { dialog, which ->
                        AnalyticsUtils.rateEvent(false)
                        // Either button stores click_rate, so once one is tapped, later back
                        // presses go to the double-press path.
                        CoreApplication.instance.tinyDB.putBoolean("click_rate", true)
                        val appPackageName = applicationContext.packageName
                        GooglePlay.open(this, appPackageName)
                        exit()
                    }
                    .setPositiveButton(R.string.exit) { dialog, which ->
                        CoreApplication.instance.tinyDB.putBoolean("click_rate", true)
                        exit()
                    }
                    .create()
            dialog.show()
        }
        else
        {
            // Exits only if the previous press was under 2000 ms ago. For example, presses at t
            // and t+1500 exit, while presses at t and t+2500 show the toast again and restart the
            // window.
            if (mBackPressed + 2000 > System.currentTimeMillis())
            {
                exit()
            }
            else
            {
                Toast.makeText(baseContext, R.string.msg_press_one_again, Toast.LENGTH_SHORT).show()
                mBackPressed = System.currentTimeMillis()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a confirmed pick under this request code is handled; cancelling leaves the current
        // sound unchanged.
        if (requestCode == PICK_SOUND_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // The picker returns no URI when "Silent" is chosen
                val pickedUri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                if (pickedUri != null) {
                    GlobalData.ringtone = pickedUri
                    // The in-memory URI and its stored string form are updated together, so they
                    // stay in step.
                    CoreApplication.instance.tinyDB.putString(KEY.RINGTONE, GlobalData.ringtone.toString())
                    LogUtil.d(GlobalData.ringtone.toString())
                    updatePath()
                }
            }
        }
    }

    override fun onClick(v: View)
    {
    }

    private fun updatePath()
    {
        // getRingtone can return null, in which case the string template shows the label as
        // "Sound: null".
        val title = RingtoneManager.getRingtone(this, GlobalData.ringtone)?.getTitle(this)
        binding.tvPath.text = "Sound: $title"
        // Selection is what lets a TextView with marquee ellipsizing scroll a long title.
        binding.tvPath.isSelected = true
    }

    private fun playRingtone()
    {
        // A stop timer still running from an earlier preview is cancelled first, so it cannot cut
        // off this new playback.
        if (alarmStopperTimer != null) {
            alarmStopperTimer!!.cancel()
        }

        // reset returns the player to the idle state that setDataSource requires, whether it was
        // playing, stopped or never used.
        mediaPlayer.reset()
        try {
            // A URI that cannot be opened ends the preview after logging the stack trace, with no
            // sound and no timer.
            mediaPlayer.setDataSource(this, GlobalData.ringtone)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        mediaPlayer.prepareAsync()

        mediaPlayer.setOnPreparedListener { mediaPlayer ->
            LogUtil.d("setOnPreparedListener")
            // Duration is in milliseconds: a 3500 ms tone gets a 3500 ms timer, which stops the
            // player when it runs out.
            setAlarmStopperTimer(mediaPlayer, mediaPlayer.duration.toLong())
        }
    }

    private fun setAlarmStopperTimer(mediaPlayer: MediaPlayer, mediaPlayerDuration: Long)
    {
        mediaPlayer.start()
        // onTick is empty; only onFinish matters, and the 100 ms interval is just the tick rate.
        alarmStopperTimer = object : CountDownTimer(mediaPlayerDuration, 100) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // stop leaves the player in the stopped state; the next preview's reset brings it
                // back to idle.
                mediaPlayer.stop()
            }
        }
        alarmStopperTimer?.start()
    }
    
    private fun loadSetting()
    {
        // The saved states are applied before the listeners are attached, so loading does not
        // write the same values straight back to tinyDB.
        binding.cbChargePlugin.isChecked = CoreApplication.instance.tinyDB.getBoolean(KEY.PLUG)
        binding.cbChargeUnplug.isChecked = CoreApplication.instance.tinyDB.getBoolean(KEY.UNPLUG)

        binding.cbChargePlugin.setOnCheckedChangeListener { _, isChecked -> CoreApplication.instance.tinyDB.putBoolean(KEY.PLUG, isChecked) }
        binding.cbChargeUnplug.setOnCheckedChangeListener { _, isChecked -> CoreApplication.instance.tinyDB.putBoolean(KEY.UNPLUG, isChecked)
        }

        updatePowerButtonStatus()
    }

    private fun updatePowerButtonStatus() {
        // The button mirrors whether ChargerService is running at the moment of the call.
        binding.btnPower.isChecked = ServiceController.instance.isMyServiceRunning(ChargerService::class.java)
    }

    companion object
    {
        // Request code that pairs the ringtone picker launch with its result in onActivityResult.
        const val PICK_SOUND_CODE = 10293
    }
}
