/*
 * Runs as a foreground service that watches for the charger being connected or disconnected, and
 * plays the sound at GlobalData.ringtone when the matching stored flag, PLUG or UNPLUG, is true.
 * onCreate acquires a partial wake lock that is held until onDestroy. onStartCommand posts the
 * ongoing notification and registers the power receiver, and onDestroy releases the wake lock,
 * receiver, timer and player. One MediaPlayer is reused for every playback: it is reset, loaded,
 * prepared asynchronously, then started with a CountDownTimer that stops it after the clip's
 * length.
 */
package com.obravik.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.obravik.CoreApplication
import com.obravik.GlobalData
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.constance.KEY
import com.obravik.utils.LogUtil

class ChargerService : Service() {
    companion object {
        private const val CHANNEL_ID = "charger_service_channel"
        /**
         * A fixed id means each startForeground call replaces the same notification instead of
         * adding another.
         */
        private const val NOTIFICATION_ID = 45232
    }

    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotification: Notification? = null
    private lateinit var mNotificationManager: NotificationManager
    private lateinit var mWakeLock: PowerManager.WakeLock
    private val mIntentFilter = IntentFilter()
    /**
     * Shared by every playback; playRingtone resets it rather than creating a new player, and
     * onDestroy releases it.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Keeps the latest stop timer so the next playback or onDestroy can cancel it before it stops
     * the player.
     */
    private var alarmStopperTimer: CountDownTimer? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @SuppressWarnings("all")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotification()
        // listen for the charger being plugged in and unplugged
        mIntentFilter.apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }

        registerReceiver(broadCastReceiver, mIntentFilter)
        // If the system kills the service, START_STICKY has it recreated and onStartCommand called
        // again, possibly with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off, so broadcasts and
        // playback still happen; it has no timeout and lasts until onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, packageName)
        mWakeLock.acquire()
    }

    override fun onDestroy() {
        super.onDestroy()
        mWakeLock.release()
        unregisterReceiver(broadCastReceiver)
        alarmStopperTimer?.cancel()
        mediaPlayer.release()
    }

    /*
    * create Foreground Notification
     */
    private fun createNotification() {
        LogUtil.d()
        createNotificationChannel()
        mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Tap to setting")
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_stat_charger)

        // Creates an explicit intent for an Activity in your app
        val resultIntent = Intent(this, MainActivity::class.java)

        // The request code is the millisecond clock cut to its low 32 bits, so it changes between
        // calls and can be negative.
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            resultIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mBuilder?.setContentIntent(resultPendingIntent)
        mNotification = mBuilder?.build()
        // A service launched through startForegroundService on API 26+ must call this soon after
        // starting, or the system stops it.
        startForeground(NOTIFICATION_ID, mNotification)

    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText =getString(R.string.app_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Kept in a field so onDestroy can unregister the same instance that onStartCommand
     * registered.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored.
            intent?.let {
                LogUtil.d(it.toString())
                when (intent.action) {
                    Intent.ACTION_POWER_CONNECTED -> {
                        // Sound plays only when the stored PLUG flag is true; UNPLUG gates
                        // disconnection the same way below.
                        if (CoreApplication.instance.tinyDB.getBoolean(KEY.PLUG)) {
                            playRingtone()
                        }
                    }
                    Intent.ACTION_POWER_DISCONNECTED -> {
                        if (CoreApplication.instance.tinyDB.getBoolean(KEY.UNPLUG)) {
                            playRingtone()
                        }

                    }
                }

            }
        }
    }

    /**
     * Set a timer to stop the alarm
     * @param ringtoneDuration the duration specified by the ringtone
     */
    private fun setAlarmStopperTimer(mediaPlayer: MediaPlayer, ringtoneDuration: Long) {
        mediaPlayer.start()
        // The 100 ms ticks do nothing, and only onFinish matters; for example, a clip lasting 3000
        // ms is stopped about 3000 ms after start.
        alarmStopperTimer = object : CountDownTimer(ringtoneDuration, 100) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                mediaPlayer.stop()
            }
        }.start()
    }

    private fun playRingtone() {
        // The old timer is cancelled first so it can't stop the new playback partway through.
        alarmStopperTimer?.cancel()
        // reset returns the player to its idle state, which setDataSource requires even if a
        // previous clip is still playing.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(this, GlobalData.ringtone)
        } catch (e: Exception) {
            e.printStackTrace()
            // If loading fails, the player stays idle and nothing is played.
            return
        }
        mediaPlayer.prepareAsync()
        // Preparation finishes in the background; this callback then starts playback and passes
        // the clip's duration in milliseconds as the timer length.
        mediaPlayer.setOnPreparedListener {
            LogUtil.d("setOnPreparedListener")
            setAlarmStopperTimer(it, it.duration.toLong())
        }
    }
}
