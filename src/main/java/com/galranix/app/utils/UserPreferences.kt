/*
 * Records whether the user accepted the privacy terms as a flag in the private app_prefs
 * preferences file, reading false until it is set.
 */
package com.galranix.app.utils

import android.content.Context
import android.content.SharedPreferences

class UserPreferences(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun acceptPrivacy() {
        // apply writes to disk in the background, but a later read returns true at once.
        prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply()
    }

    fun isPrivacyAccepted(): Boolean {
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)
    }

    companion object {
        private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
    }
}
