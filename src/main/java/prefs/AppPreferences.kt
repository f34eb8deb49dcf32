package prefs

import android.content.Context

// The app's settings. isAdFree is the purchase flag: false until the purchase is recorded.
class AppPreferences private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    private var adFree = false

    fun init() {
        adFree = prefs.getBoolean("ad_free", false)
    }

    fun isAdFree() = adFree

    companion object {
        private var instance: AppPreferences? = null

        @JvmStatic
        fun getInstance(context: Context): AppPreferences {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: AppPreferences(app).also { instance = it }
        }
    }
}
