package com.solrovo.beta.data.repository

import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.UploadPayload
import com.solrovo.beta.data.model.toProfile
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient,
    private val configUrl: String
) : SolroVoBackend {
    override suspend fun changeUsername(username: String): Profile {
        val normalized = username.trim().lowercase(Locale.ROOT)
        // The check runs on the normalized value, so "  Cat_01 " passes as "cat_01".
        require(normalized.matches(Regex("[a-z0-9_]{3,24}"))) { "El usuario debe tener 3–24 caracteres: letras, números o _." }
        val session = currentSession()
        val body = JSONObject().put("candidate", normalized)
        return api.post("/rest/v1/rpc/change_my_username", body, session).let { api.singleObject(it).toProfile() }
    }

    override suspend fun uploadMyImage(kind: ImageKind, upload: UploadPayload): Profile {
        val session = currentSession()
        // Characters other than a-z and 0-9 are stripped, so ".PNG" becomes "png"; if nothing is
        // left, "jpg" is used.
        val ext = upload.extension.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "").ifBlank { "jpg" }
        // Objects sit under the caller's user id, and a random UUID gives every upload a new
        // object name.
        val objectPath = "${session.userId}/${UUID.randomUUID()}.$ext"
        api.putBytes("/storage/v1/object/${kind.bucket}/$objectPath", upload.bytes, upload.mimeType, session)
        val publicUrl = "$configUrl/storage/v1/object/public/${kind.bucket}/$objectPath"
        val column = if (kind == ImageKind.AVATAR) "avatar_url" else "banner_url"
        return patchProfile(session, JSONObject().put(column, publicUrl))
    }

    override suspend fun searchUsers(term: String): List<Profile> {
        val session = currentSession()
        val clean = term.trim()
        // Terms under two characters return an empty list without any request.
        if (clean.length < 2) return emptyList()
        val q = encode(clean)
        val checkpointSelect = "select=id,username,display_name,bio,avatar_url,banner_url,username_changed_at,premium_until,ugc_terms_accepted_at,ugc_terms_version"
        // The caller's own profile is excluded. The term matches anywhere in the username or
        // display name, case-insensitively, with at most 30 rows.
        val path = "/rest/v1/profiles?$checkpointSelect&id=neq.${session.userId}&or=(username.ilike.*$q*,display_name.ilike.*$q*)&order=username.asc&limit=30"
        val array = JSONArray(api.get(path, session))
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toProfile() }
    }

    override suspend fun profile(userId: String): Profile {
        val checkpointSelect = "select=id,username,display_name,bio,avatar_url,banner_url,username_changed_at,premium_until,ugc_terms_accepted_at,ugc_terms_version"
        return api.singleObject(api.get("/rest/v1/profiles?$checkpointSelect&id=eq.${encode(userId)}&limit=1", currentSession())).toProfile()
    }

    override suspend fun isBlocked(userId: String): Boolean {
        val session = currentSession()
        // Only a block row from the caller to userId counts, not the reverse.
        return JSONArray(api.get("/rest/v1/blocks?select=blocker_id&blocker_id=eq.${session.userId}&blocked_id=eq.${encode(userId)}&limit=1", session)).length() > 0
    }
}
