package com.solrovo.beta.data.repository

import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.ProfileStats
import com.solrovo.beta.data.model.stringOrNull
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient
) : SolroVoBackend {

    override suspend fun setBlocked(userId: String, blocked: Boolean) {
        val session = currentSession()
        if (blocked) {
            val body = JSONObject()
                .put("blocker_id", session.userId)
                .put("blocked_id", userId)
            api.post(
                path = "/rest/v1/blocks",
                body = body,
                session = session,
                extraHeaders = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal")
            )
        } else {
            api.delete(
                path = "/rest/v1/blocks?blocker_id=eq.${session.userId}&blocked_id=eq.${encode(userId)}",
                session = session
            )
        }
    }

    override suspend fun isFollowing(userId: String): Boolean {
        val session = currentSession()
        val response = api.get(
            "/rest/v1/follows?select=follower_id&follower_id=eq.${session.userId}&followed_id=eq.${encode(userId)}&limit=1",
            session
        )
        // limit=1 is enough for an existence check, and an empty array means not following.
        return JSONArray(response).length() > 0
    }

    override suspend fun setFollowing(userId: String, following: Boolean) {
        val session = currentSession()
        if (following) {
            val body = JSONObject()
                .put("follower_id", session.userId)
                .put("followed_id", userId)
            api.post(
                path = "/rest/v1/follows",
                body = body,
                session = session,
                extraHeaders = mapOf("Prefer" to "resolution=ignore-duplicates,return=minimal")
            )
        } else {
            api.delete(
                path = "/rest/v1/follows?follower_id=eq.${session.userId}&followed_id=eq.${encode(userId)}",
                session = session
            )
        }
    }

    override suspend fun feed(followingOnly: Boolean): List<FeedPost> {
        return postsFromRpc(
            path = "/rest/v1/rpc/list_cat_chat_feed",
            body = JSONObject().put("p_following_only", followingOnly)
        )
    }

    override suspend fun profilePosts(userId: String, savedOnly: Boolean): List<FeedPost> {
        return postsFromRpc(
            path = "/rest/v1/rpc/list_profile_posts",
            body = JSONObject()
                .put("p_profile_id", userId)
                .put("p_saved_only", savedOnly)
        )
    }

    private suspend fun postsFromRpc(path: String, body: JSONObject): List<FeedPost> {
        val session = currentSession()
        val response = api.post(path, body, session)
        val rows = JSONArray(response)
        return buildList {
            for (index in 0 until rows.length()) {
                // Non-object rows are skipped. A row missing id, author_id or username makes
                // getString throw, which fails the whole list.
                val row = rows.optJSONObject(index) ?: continue
                val author = Profile(
                    userId = row.getString("author_id"),
                    username = row.getString("username"),
                    displayName = stringOrNull(row, "display_name") ?: row.getString("username"),
                    avatarUrl = stringOrNull(row, "avatar_url")
                )
                add(
                    FeedPost(
                        id = row.getString("id"),
                        author = author,
                        content = stringOrNull(row, "content").orEmpty(),
                        mediaStoragePath = stringOrNull(row, "media_path"),
                        mediaType = stringOrNull(row, "media_type"),
                        mediaUrl = stringOrNull(row, "media_path")?.let { publicStorageUrl("post-media", it) },
                        createdAt = stringOrNull(row, "created_at").orEmpty(),
                        likesCount = row.optInt("likes_count"),
                        commentsCount = row.optInt("comments_count"),
                        isLikedByMe = row.optBoolean("liked_by_me"),
                        isSavedByMe = row.optBoolean("saved_by_me"),
                        isFollowingAuthor = row.optBoolean("following_author")
                    )
                )
            }
        }
    }

    override suspend fun profileStats(userId: String): ProfileStats {
        val session = currentSession()
        val response = api.post(
            path = "/rest/v1/rpc/get_profile_stats",
            body = JSONObject().put("p_profile_id", userId),
            session = session
        )
        val row = api.singleObject(response)
        // Missing stat fields read as 0.
        return ProfileStats(
            followersCount = row.optLong("followers_count"),
            followingCount = row.optLong("following_count"),
            likesCount = row.optLong("likes_count"),
            postsCount = row.optLong("posts_count")
        )
    }

}
