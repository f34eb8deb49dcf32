/*
 * Wraps one boolean preference: shouldShow stays true until markShown stores it. Each get call
 * builds a new wrapper over the same preferences.
 */
package app.data

import android.content.Context

// Remembers whether the first-run tutorial was shown.
class TutorialPrefs private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE)

    fun shouldShow(): Boolean = !prefs.getBoolean("shown", false)

    fun markShown() {
        prefs.edit().putBoolean("shown", true).apply()
    }

    companion object {
        fun get(context: Context) = TutorialPrefs(context)
    }
}
