package com.solrovo.beta.data.repository

import com.solrovo.beta.data.SessionStore
import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.Conversation
import com.solrovo.beta.data.model.stringOrNull
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient,
    private val sessionStore: SessionStore
) : SolroVoBackend {
    private var activeSession: AuthSession? = null

    override suspend fun reportPost(postId: String, reason: String, details: String) = submitReport(
        JSONObject()
            .put("reporter_id", currentSession().userId)
            .put("target_type", "post")
            .put("post_id", postId)
            .put("reason", reason.trim())
            .put("details", details.trim())
    )

    /**
     * The session is cleared only after the delete call returns, so if the request throws, the
     * user stays signed in and can retry.
     */
    override suspend fun deleteAccount() {
        val session = currentSession()
        api.post("/functions/v1/delete-account", JSONObject(), session)
        activeSession = null
        sessionStore.clear()
    }

    private suspend fun submitReport(payload: JSONObject) {
        // Runs on the trimmed text, so a reason of only spaces is rejected, as is a missing one,
        // since optString gives an empty string.
        require(payload.optString("reason").isNotBlank()) {
            "Elige un motivo para el reporte."
        }
        require(payload.optString("reason").length <= 80) {
            "El motivo es demasiado largo."
        }
        require(payload.optString("details").length <= 1_000) {
            "El detalle no puede superar 1000 caracteres."
        }
        // "Prefer: return=minimal" asks PostgREST not to send back the inserted row.
        api.post(
            path = "/rest/v1/content_reports",
            body = payload,
            session = currentSession(),
            headers = mapOf("Prefer" to "return=minimal")
        )
    }
    override suspend fun conversations(): List<Conversation> {
        val json = api.post("/rest/v1/rpc/list_my_conversations", JSONObject(), currentSession())
        return conversationsFromJson(json)
    }

    override suspend fun hiddenConversations(): List<Conversation> {
        val json = api.post("/rest/v1/rpc/list_my_hidden_conversations", JSONObject(), currentSession())
        return conversationsFromJson(json)
    }

    private fun conversationsFromJson(json: String): List<Conversation> {
        val array = JSONArray(json)
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped, but an object missing id,
                // other_user_id or username makes getString throw and fails the whole list.
                val item = array.optJSONObject(index) ?: continue
                add(
                    Conversation(
                        id = item.getString("id"),
                        participantId = item.getString("other_user_id"),
                        username = item.getString("username"),
                        displayName = item.stringOrNull("display_name") ?: item.getString("username"),
                        avatarUrl = item.stringOrNull("avatar_url"),
                        lastMessage = item.stringOrNull("last_message"),
                        lastTimestamp = item.stringOrNull("last_message_at"),
                        unreadCount = item.optInt("unread_count")
                    )
                )
            }
        }
    }

    override suspend fun startDirectConversation(userId: String): Conversation {
        val json = api.post(
            "/rest/v1/rpc/get_or_create_direct_conversation",
            JSONObject().put("other_id", userId),
            currentSession()
        )
        // Only the id comes from this result; the participant fields come from a separate profile
        // lookup, so this costs two requests.
        val item = api.singleObject(json)
        val other = profile(userId)
        return Conversation(
            id = item.getString("id"),
            participantId = other.id,
            username = other.username,
            displayName = other.displayName,
            avatarUrl = other.avatarUrl
        )
    }
}
