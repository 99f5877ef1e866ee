package com.solrovo.beta.data.repository

import com.solrovo.beta.data.SessionStore
import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.ChatMessage
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.UploadPayload
import com.solrovo.beta.data.model.stringOrNull
import com.solrovo.beta.data.model.toMessage
import com.solrovo.beta.data.model.toProfile
import com.solrovo.beta.data.supabase.SupabaseException
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import com.solrovo.beta.data.supabase.SupabaseRealtimeClient
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient,
    private val realtime: SupabaseRealtimeClient,
    private val sessionStore: SessionStore,
    private val configUrl: String
) : SolroVoBackend {
    private var activeSession: AuthSession? = null

    override suspend fun sendMediaMessage(
        conversationId: String,
        upload: UploadPayload
    ): ChatMessage {
        // Parameters such as "; charset=..." are dropped and case is folded, so the prefix checks
        // and the stored content type match.
        val mimeType = upload.mimeType.substringBefore(';').lowercase(Locale.ROOT)
        require(mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
            "Adjunta una foto o un video."
        }
        // 26_214_400 = 25 × 1024 × 1024, the 25 MB in the message.
        require(upload.bytes.size <= MAX_UPLOAD_BYTES) {
            "El archivo puede pesar como máximo 25 MB."
        }
        val session = currentSession()
        // Only a-z and 0-9 are kept, so ".JPG" becomes "jpg". An empty result becomes "bin".
        val extension = upload.extension.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]"), "")
            .ifBlank { "bin" }
        // The random UUID keeps two uploads from the same user to the same conversation from
        // sharing a path.
        val path = "$conversationId/${session.userId}/${UUID.randomUUID()}.$extension"
        // The bytes are uploaded before the row is inserted. If the insert then fails, the object
        // stays in storage.
        api.putBytes(
            path = "/storage/v1/object/chat-media/$path",
            bytes = upload.bytes,
            contentType = mimeType,
            session = session
        )
        // Anything that is not image/ is video here, because of the check above.
        val type = if (mimeType.startsWith("image/")) "image" else "video"
        val response = api.post(
            "/rest/v1/messages",
            JSONObject()
                .put("conversation_id", conversationId)
                .put("sender_id", session.userId)
                .put("body", if (type == "image") "📷 Foto" else "🎥 Video")
                .put("message_type", type)
                .put("media_path", path),
            session,
            mapOf("Prefer" to "return=representation")
        )
        return resolveMessageMedia(api.singleObject(response).toMessage())
    }

    override suspend fun sendStickerMessage(
        conversationId: String,
        sticker: String
    ): ChatMessage {
        val availableStickers = setOf(
            "\uD83D\uDE3A", "\uD83D\uDC31", "\uD83D\uDE3B", "\uD83D\uDE39",
            "\uD83D\uDE3F", "\uD83D\uDC3E", "\uD83D\uDC9B", "\u2728"
        )
        require(sticker in availableStickers) { "Ese sticker no está disponible." }
        val session = currentSession()
        val response = api.post(
            "/rest/v1/messages",
            JSONObject()
                .put("conversation_id", conversationId)
                .put("sender_id", session.userId)
                .put("body", sticker)
                .put("message_type", "sticker"),
            session,
            mapOf("Prefer" to "return=representation")
        )
        return api.singleObject(response).toMessage()
    }

    override suspend fun resolveMessageMedia(message: ChatMessage): ChatMessage {
        val path = message.mediaPath ?: return message
        val session = currentSession()
        val response = api.post(
            "/storage/v1/object/sign/chat-media/$path",
            JSONObject().put("expiresIn", 3_600),
            session
        )
        // The signed URL may come back relative to the storage root, so it is prefixed with
        // configUrl and /storage/v1. If it is blank, the message is returned without a mediaUrl.
        val signedPath = JSONObject(response).optString("signedURL")
        if (signedPath.isBlank()) return message
        val url = if (signedPath.startsWith("http")) signedPath else "$configUrl/storage/v1$signedPath"
        return message.copy(mediaUrl = url)
    }

    /**
     * This is not a suspend function, so it resolves the session synchronously and throws if there
     * is none.
     */
    override fun observeMessages(conversationId: String): Flow<ChatMessage> =
        realtime.observeMessages(currentSessionUnsafe(), conversationId)

    private suspend fun patchProfile(session: AuthSession, data: JSONObject): Profile {
        val response = api.patch(
            "/rest/v1/profiles?id=eq.${session.userId}",
            data,
            session,
            mapOf("Prefer" to "return=representation")
        )
        return api.singleObject(response).toProfile()
    }

    private fun currentSessionUnsafe(): AuthSession {
        // The in-memory session wins. A session read from the store is not cached in
        // activeSession.
        return activeSession ?: sessionStore.read()
            ?: throw SupabaseException("La sesión terminó. Inicia sesión de nuevo.")
    }

    private suspend fun currentSession(): AuthSession = currentSessionUnsafe()

    private fun save(session: AuthSession): AuthSession {
        activeSession = session
        sessionStore.save(session)
        return session
    }

    /**
     * This throws JSONException if access_token, refresh_token or user.id is missing. The email
     * may be absent.
     */
    private fun sessionFrom(response: String): AuthSession {
        val data = JSONObject(response)
        val user = data.getJSONObject("user")
        return AuthSession(
            accessToken = data.getString("access_token"),
            refreshToken = data.getString("refresh_token"),
            userId = user.getString("id"),
            email = user.stringOrNull("email")
        )
    }

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    private fun publicStorageUrl(bucket: String, path: String): String =
        "$configUrl/storage/v1/object/public/$bucket/$path"

    private fun <T> JSONArray.objects(transform: (JSONObject) -> T): List<T> =
        buildList {
            // Entries that are not objects are skipped.
            for (index in 0 until length()) optJSONObject(index)?.let { add(transform(it)) }
        }

    private companion object {
        // 25 MB
        const val MAX_UPLOAD_BYTES = 26_214_400
    }
}
