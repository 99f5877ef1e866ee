package com.solrovo.beta.data.repository

import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.PostComment
import com.solrovo.beta.data.model.UploadPayload
import com.solrovo.beta.data.model.stringOrNull
import com.solrovo.beta.data.model.toProfile
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 4 of 8 of the SupabaseSolroVoRepository class. This part holds the
// comment listing, comment creation and post creation operations. It uses these members,
// declared in other parts:
//   suspend fun myProfile(): Profile
//   private suspend fun currentSession(): AuthSession
//   private fun encode(value: String): String
//   private fun publicStorageUrl(bucket: String, path: String): String
class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient
) : SolroVoBackend {

    override suspend fun postComments(postId: String): List<PostComment> {
        // Embeds each author's profile through the post_comments_author_id_fkey relation, oldest
        // first, and returns at most 100 comments.
        val path = "/rest/v1/post_comments?" +
            "select=id,post_id,author_id,body,created_at," +
            "author:profiles!post_comments_author_id_fkey(" +
            "id,username,display_name,bio,avatar_url,banner_url,username_changed_at," +
            "premium_until,ugc_terms_accepted_at,ugc_terms_version" +
            ")" +
            "&post_id=eq." + encode(postId) +
            "&order=created_at.asc&limit=100"
        val array = JSONArray(api.get(path, currentSession()))
        return buildList {
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped.
                val row = array.optJSONObject(i) ?: continue
                add(
                    PostComment(
                        id = row.getString("id"),
                        postId = row.getString("post_id"),
                        author = row.getJSONObject("author").toProfile(),
                        body = row.getString("body"),
                        createdAt = row.stringOrNull("created_at").orEmpty()
                    )
                )
            }
        }
    }

    override suspend fun addPostComment(postId: String, body: String): PostComment {
        val cleanBody = body.trim()
        // Trimming comes first, so whitespace-only text is rejected; length counts UTF-16 chars,
        // not bytes.
        require(cleanBody.length in 1..1_000) {
            "El comentario debe tener entre 1 y 1000 caracteres."
        }

        val session = currentSession()
        val response = api.post(
            path = "/rest/v1/post_comments",
            body = JSONObject()
                .put("post_id", postId)
                .put("author_id", session.userId)
                .put("body", cleanBody),
            session = session,
            extraHeaders = mapOf("Prefer" to "return=representation")
        )
        // Only id and created_at come from the insert response; author is loaded separately
        // through myProfile().
        val row = api.singleObject(response)
        return PostComment(
            id = row.getString("id"),
            postId = postId,
            author = myProfile(),
            body = cleanBody,
            createdAt = row.stringOrNull("created_at").orEmpty()
        )
    }

    override suspend fun createPost(content: String, media: UploadPayload?): FeedPost {
        val cleanContent = content.trim()
        require(cleanContent.length <= 5_000) { "La publicación no puede superar 5000 caracteres." }
        // Empty text is accepted only when media is attached.
        require(cleanContent.isNotEmpty() || media != null) { "Escribe algo o adjunta una foto, video o audio." }

        var mediaPath: String? = null
        var mediaType: String? = null
        if (media != null) {
            // Parameters and case are dropped before the prefix check, e.g. "Image/PNG; q=1"
            // becomes "image/png".
            val type = media.mimeType.substringBefore(';').lowercase()
            require(
                type.startsWith("image/") ||
                    type.startsWith("video/") ||
                    type.startsWith("audio/")
            ) { "Solo puedes publicar fotos, videos o audio." }
            // 25 * 1024 * 1024 = 26,214,400 bytes.
            require(media.bytes.size <= 25 * 1024 * 1024) { "El archivo puede pesar como máximo 25 MB." }
            val session = currentSession()
            // ".JPG" becomes "jpg"; an extension with nothing left after filtering falls back to
            // "bin".
            val extension = media.extension.lowercase().replace(Regex("[^a-z0-9]"), "").ifBlank { "bin" }
            // Files sit under the user's id folder with a random UUID name, so repeated uploads
            // get distinct paths.
            mediaPath = "${session.userId}/${UUID.randomUUID()}.$extension"
            mediaType = type
            // The upload runs before the row insert, so the row's media_path refers to an object
            // already sent.
            api.putBytes("/storage/v1/object/post-media/$mediaPath", media.bytes, type, session)
        }

        // Text-only posts have not fetched a session yet, so it is read here for both cases.
        val session = currentSession()
        val response = api.post(
            path = "/rest/v1/posts",
            body = JSONObject()
                .put("author_id", session.userId)
                .put("content", cleanContent)
                .put("media_path", mediaPath ?: JSONObject.NULL)
                .put("media_type", mediaType ?: JSONObject.NULL),
            session = session,
            extraHeaders = mapOf("Prefer" to "return=representation")
        )
        val row = api.singleObject(response)
        return FeedPost(
            id = row.getString("id"),
            author = myProfile(),
            content = row.optString("content"),
            mediaPath = row.stringOrNull("media_path"),
            mediaType = row.stringOrNull("media_type"),
            mediaUrl = row.stringOrNull("media_path")?.let { publicStorageUrl("post-media", it) },
            createdAt = row.stringOrNull("created_at").orEmpty(),
            0,
            0,
            false,
            false,
            false
        )
    }

}
