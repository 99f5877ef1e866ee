package com.solrovo.beta.data.repository

import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import org.json.JSONObject

class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient
) : SolroVoBackend {
    private companion object

    override suspend fun deletePost(post: FeedPost) {
        val session = currentSession()
        if (post.author.id != session.userId) throw IllegalArgumentException("Solo puedes eliminar tus propias publicaciones.")
        api.delete("/rest/v1/posts?id=eq.${encode(post.id)}&author_id=eq.${session.userId}", session)
        post.mediaPath?.let { path ->
            // Reject path traversal segments before building the storage URL.
            val safePath = path.split('/').joinToString("/") { segment ->
                require(segment != "..") { "La ruta del archivo no es válida." }
                encode(segment)
            }
            runCatching { api.delete("/storage/v1/object/post-media/$safePath", session) }
        }
    }

    override suspend fun setPostLiked(postId: String, liked: Boolean) {
        val session = currentSession()
        if (liked) {
            api.post(
                "/rest/v1/post_likes",
                JSONObject().put("post_id", postId).put("user_id", session.userId),
                session,
                mapOf("Prefer" to "resolution=ignore-duplicates,return=minimal")
            )
        } else {
            api.delete("/rest/v1/post_likes?post_id=eq.${encode(postId)}&user_id=eq.${session.userId}", session)
        }
    }

    override suspend fun setPostSaved(postId: String, saved: Boolean) {
        val session = currentSession()
        if (saved) {
            api.post(
                "/rest/v1/saved_posts",
                JSONObject().put("post_id", postId).put("user_id", session.userId),
                session,
                mapOf("Prefer" to "resolution=ignore-duplicates,return=minimal")
            )
        } else {
            api.delete("/rest/v1/saved_posts?post_id=eq.${encode(postId)}&user_id=eq.${session.userId}", session)
        }
    }

    override suspend fun acceptUgcTerms() {
        api.post(
            "/rest/v1/rpc/accept_ugc_terms",
            JSONObject().put("requested_version", ""),
            currentSession()
        )
    }

    override suspend fun reportUser(userId: String, reason: String, details: String) {
        submitReport(
            JSONObject()
                .put("reporter_id", currentSession().userId)
                .put("target_type", "user")
                .put("target_user_id", userId)
                .put("reason", reason.trim())
                .put("details", details.trim())
        )
    }
}
