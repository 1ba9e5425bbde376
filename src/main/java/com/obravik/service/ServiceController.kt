/*
 * Acts as a process-wide singleton that starts and stops ChargerService and records the on/off
 * state under KEY.IS_ON. start does nothing when the service already appears among the running
 * services. Otherwise it uses startForegroundService on API 26+ and startService below that, and
 * sets IS_ON only when that call doesn't throw. stop clears IS_ON first and then stops the service
 * only if it is running.
 */
package com.obravik.service

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obravik.CoreApplication
import com.obravik.constance.KEY

class ServiceController private constructor() {
    companion object {
        @JvmStatic
        val instance: ServiceController
            get() = Holder.instance
    }

    /**
     * The holder is initialised on first access to instance, and the JVM's class initialisation
     * makes that creation thread-safe.
     */
    private object Holder {
        val instance = ServiceController()
    }

    fun start() {
        if (!isMyServiceRunning(ChargerService::class.java)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CoreApplication.instance.applicationContext.startForegroundService(
                        Intent(
                            CoreApplication.instance.applicationContext,
                            ChargerService::class.java
                        )
                    )
                } else {
                    CoreApplication.instance.applicationContext.startService(
                        Intent(
                            CoreApplication.instance.applicationContext,
                            ChargerService::class.java
                        )
                    )
                }
                CoreApplication.instance.tinyDB.putBoolean(KEY.IS_ON, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun stop(){
        // IS_ON is cleared even when the service is not running, so the stored state ends up off
        // either way.
        CoreApplication.instance.tinyDB.putBoolean(KEY.IS_ON, false)
        if (isMyServiceRunning(ChargerService::class.java)) {
            CoreApplication.instance.applicationContext.stopService(
                Intent(
                    CoreApplication.instance.applicationContext,
                    ChargerService::class.java
                )
            )
        }
    }

    @Suppress("DEPRECATION")
    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager =
            CoreApplication.instance.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE puts no cap on the list size; the service counts as running if any entry's
        // class name matches.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
