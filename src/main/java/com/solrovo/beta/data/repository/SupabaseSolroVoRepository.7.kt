package com.solrovo.beta.data.repository

import com.solrovo.beta.data.model.ChatMessage
import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.toMessage
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient = SupabaseHttpClient()
) : SolroVoBackend {
    override suspend fun hideConversation(conversationId: String) {
        val session = currentSession()
        // Upsert so that hiding an already hidden conversation is not an error.
        api.post(
            "/rest/v1/conversation_hides",
            JSONObject().put("conversation_id", conversationId).put("user_id", session.userId),
            session,
            headers = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal")
        )
    }

    override suspend fun restoreConversation(conversationId: String) {
        val session = currentSession()
        // Only the current user's hide row is deleted, so others who hid the conversation keep it
        // hidden.
        val path = "/rest/v1/conversation_hides?conversation_id=eq.${encode(conversationId)}&user_id=eq.${session.userId}"
        api.delete(path, session)
    }

    override suspend fun messages(conversationId: String): List<ChatMessage> {
        val session = currentSession()
        val response = api.get(
            "/rest/v1/messages?select=id,conversation_id,sender_id,body,created_at,message_type,media_path,shared_post_id&conversation_id=eq.${encode(conversationId)}&order=created_at.asc",
            session
        )
        val array = JSONArray(response)
        // Server order (oldest first) is kept; each message then goes through resolveMessageMedia.
        return buildList {
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                array.optJSONObject(i)?.let { add(it.toMessage()) }
            }
        }.map { message -> resolveMessageMedia(message) }
    }

    override suspend fun markConversationRead(conversationId: String) {
        val session = currentSession()
        api.post("/rest/v1/rpc/mark_conversation_read", JSONObject().put("p_conversation_id", conversationId), session)
    }

    override suspend fun sendMessage(
        conversationId: String,
        recipientId: String,
        body: String
    ): ChatMessage {
        // Limits apply after trimming, so a whitespace-only body is rejected, and 2000 counts
        // UTF-16 chars of the trimmed text.
        val cleanBody = body.trim()
        require(cleanBody.isNotEmpty()) { "Escribe un mensaje antes de enviarlo." }
        require(cleanBody.length <= 2000) { "El mensaje no puede superar 2000 caracteres." }

        val session = currentSession()
        val response = api.post(
            "/rest/v1/messages",
            JSONObject()
                .put("conversation_id", conversationId)
                .put("sender_id", session.userId)
                .put("body", cleanBody)
                .put("message_type", "text"),
            session,
            headers = mapOf("Prefer" to "return=representation")
        )
        // "return=representation" makes the server return the inserted row, which singleObject
        // unwraps into the sent message.
        return api.singleObject(response).toMessage()
    }

    override suspend fun sharePostToConversation(
        conversationId: String,
        post: FeedPost
    ): ChatMessage {
        val session = currentSession()
        val summary = buildString {
            append("Publicación de @${post.author.username}")
            if (post.content.isNotBlank()) {
                // Post text longer than 180 characters is cut to its first 180; blank post text
                // leaves only the author line as the body.
                append(": ${post.content.take(180)}")
            }
        }
        val response = api.post(
            "/rest/v1/messages",
            JSONObject()
                .put("conversation_id", conversationId)
                .put("sender_id", session.userId)
                .put("body", summary)
                .put("message_type", "shared_post")
                .put("shared_post_id", post.id),
            session,
            headers = mapOf("Prefer" to "return=representation")
        )
        return api.singleObject(response).toMessage()
    }
}
