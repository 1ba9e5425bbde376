// Stand-in for Firebase Remote Config, which is not served here and whose server can't be had:
// it holds the values given through setDefaultsAsync and answers from them.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private var values: Map<String, Any> = emptyMap()

    /** Replaces the values held with these. */
    fun setDefaultsAsync(defaults: Map<String, Any>) {
        values = defaults.toMap()
    }

    fun getString(key: String): String = values[key]?.toString() ?: ""

    /**
     * Only "true" passes here; Firebase also accepts "1" and "yes".
     */
    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
