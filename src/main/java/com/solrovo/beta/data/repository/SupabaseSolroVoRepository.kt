package com.solrovo.beta.data.repository

import com.solrovo.beta.data.SessionStore
import com.solrovo.beta.data.model.AuthOutcome
import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.supabase.SupabaseException
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import com.solrovo.beta.data.supabase.SupabaseRealtimeClient
import org.json.JSONObject

class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient,
    private val realtime: SupabaseRealtimeClient,
    private val sessionStore: SessionStore,
    private val configUrl: String
) : SolroVoBackend {
    /**
     * This loads the stored session as-is, without refreshing it.
     */
    private var activeSession: AuthSession? = sessionStore.read()

    override suspend fun restoreSession(): AuthSession? {
        val stored = sessionStore.read() ?: return null
        val refreshed = runCatching {
            val body = JSONObject().put("refresh_token", stored.refreshToken)
            sessionFrom(api.post("/auth/v1/token?grant_type=refresh_token", body))
        }.getOrNull()
        // Any refresh failure (network error or bad response) is caught and ends here. The stored
        // session is then cleared, so the user must sign in again.
        if (refreshed != null) { activeSession = refreshed; sessionStore.save(refreshed); return refreshed }
        activeSession = null; sessionStore.clear(); return null
    }

    override suspend fun register(email: String, password: String, username: String, displayName: String): AuthOutcome {
        // The name is checked and stored normalized, so " Cat_01 " becomes "cat_01".
        val normalizedUsername = username.trim().lowercase()
        require(Regex("[a-z0-9_]{3,24}").matches(normalizedUsername)) { "El usuario debe tener 3–24 caracteres: letras, números o _." }
        val available = api.post("/rest/v1/rpc/is_username_available", JSONObject().put("candidate", normalizedUsername))
        // A missing "available" field reads as false, so the name is treated as taken.
        if (!api.singleObject(available).optBoolean("available")) throw SupabaseException("Ese nombre de usuario ya está ocupado.")
        val metadata = JSONObject().put("username", normalizedUsername).put("display_name", displayName.trim())
        val body = JSONObject().put("email", email.trim()).put("password", password).put("data", metadata)
        val response = api.post("/auth/v1/signup", body)
        val root = JSONObject(response)
        // Signup only returns an access_token when no email confirmation is needed. Otherwise no
        // session is saved.
        return if (root.has("access_token") && !root.isNull("access_token")) AuthOutcome.SignedIn(save(sessionFrom(response))) else AuthOutcome.ConfirmationRequired
    }

    override suspend fun signIn(email: String, password: String): AuthSession {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        return save(sessionFrom(api.post("/auth/v1/token?grant_type=password", body)))
    }

    /**
     * Inicia el flujo de recuperación de contraseña. El redirectTo solo se envía
     * si empieza por https://; si no, se omite.
     */
    override suspend fun requestPasswordReset(email: String, redirectTo: String?) {
        require(email.trim().contains('@')) { "Escribe el correo asociado a tu cuenta." }
        val safeRedirect = redirectTo?.trim()?.takeIf { it.startsWith("https://") }
        val query = if (safeRedirect != null) "?redirect_to=${encode(safeRedirect)}" else ""
        api.post("/auth/v1/recover$query", JSONObject().put("email", email.trim()))
    }

    override suspend fun signOut() {
        val current = activeSession ?: sessionStore.read()
        // The local session is cleared in finally, so sign-out always completes locally even when
        // the logout request throws. The server call is skipped when no session exists.
        try { if (current != null) api.post("/auth/v1/logout", JSONObject(), current) } finally { activeSession = null; sessionStore.clear() }
    }

    override suspend fun myProfile(): Profile = profile(currentSession().userId)

    override suspend fun updateMyProfile(displayName: String, bio: String): Profile {
        val session = currentSession()
        val body = JSONObject().put("display_name", displayName.trim()).put("bio", bio.trim())
        return patchProfile(session, body)
    }

    private companion object {
        const val PROFILE_COLUMNS = "id,username,display_name,bio,avatar_url,banner_url,username_changed_at,premium_until,ugc_terms_accepted_at,ugc_terms_version"

        const val UGC_TERMS_VERSION = "v1"
    }
}
