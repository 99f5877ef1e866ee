/*
 * Persists the four session fields under fixed keys in one private preferences file; read rebuilds
 * the session and clear wipes the whole file.
 */
package com.solrovo.beta.data

import android.content.Context
import com.solrovo.beta.data.model.AuthSession

/**
 * Keeps the signed-in session in the app's SharedPreferences, so it outlives a restart.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("solrovo_session", Context.MODE_PRIVATE)

    fun read(): AuthSession? {
        // If any of the three required keys is missing there is no session, so a partial set reads
        // as null; only email may be absent.
        val accessToken = prefs.getString("access_token", null) ?: return null
        val refreshToken = prefs.getString("refresh_token", null) ?: return null
        val userId = prefs.getString("user_id", null) ?: return null
        return AuthSession(accessToken, refreshToken, userId, prefs.getString("email", null))
    }

    fun save(session: AuthSession) {
        prefs.edit()
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .putString("user_id", session.userId)
            .putString("email", session.email)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
