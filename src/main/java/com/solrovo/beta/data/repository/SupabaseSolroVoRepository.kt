/*
 * Implements the app's backend on Supabase: auth endpoints, REST tables and RPC functions, Storage
 * buckets, an edge function and a realtime client, mapping their JSON into the app's model types.
 * User-scoped calls get their session from currentSession. That checks the in-memory activeSession
 * first and then the SessionStore. If neither has a session, it throws a SupabaseException telling
 * the user to sign in again. Media flows upload bytes to Storage first and only then insert or
 * patch the row that references the object path. Most input checks use require, so they throw
 * IllegalArgumentException before any request is sent.
 */
package com.solrovo.beta.data.repository

import com.solrovo.beta.data.SessionStore
import com.solrovo.beta.data.model.AuthOutcome
import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.ChatMessage
import com.solrovo.beta.data.model.Conversation
import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.PostComment
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.ProfileStats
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

/**
 * configUrl is the project base URL. It is joined with storage paths to build public object URLs
 * and to complete relative signed URLs, so a trailing slash on it would produce a doubled slash in
 * those URLs.
 */
class SupabaseSolroVoRepository(
    private val api: SupabaseHttpClient,
    private val realtime: SupabaseRealtimeClient,
    private val sessionStore: SessionStore,
    private val configUrl: String
) : SolroVoBackend {
    /**
     * Read once at construction. save, restoreSession, signOut and deleteAccount keep it in step
     * with the store, and currentSessionUnsafe falls back to the store while it is null.
     */
    private var activeSession: AuthSession? = sessionStore.read()

    /**
     * Exchanges the stored refresh token for a new session using the refresh_token grant. When
     * nothing is stored, it returns null at once and leaves activeSession as it was.
     */
    override suspend fun restoreSession(): AuthSession? {
        val stored = sessionStore.read() ?: return null
        val refreshed = runCatching {
            val body = JSONObject().put("refresh_token", stored.refreshToken)
            sessionFrom(api.post("/auth/v1/token?grant_type=refresh_token", body))
        }.onFailure { if (it !is SupabaseException) throw it }.getOrNull()
        // Only a refusal from the server ends here: the stored session is then cleared, so the user
        // must sign in again. A network error or cancellation is rethrown and keeps it.
        if (refreshed != null) { activeSession = refreshed; sessionStore.save(refreshed); return refreshed }
        activeSession = null; sessionStore.clear(); return null
    }

    /**
     * Checks the username with the is_username_available RPC before signing up, then sends the
     * username and display name as signup metadata. A non-null access_token in the response means
     * the session is saved and SignedIn is returned. Otherwise nothing is stored and
     * ConfirmationRequired is returned.
     */
    override suspend fun register(email: String, password: String, username: String, displayName: String): AuthOutcome {
        val normalizedUsername = username.trim().lowercase()
        // Example: " Ana_99 " normalizes to "ana_99" and passes. "ab" is too short and "ana-99"
        // has a hyphen, so both fail with IllegalArgumentException before any request.
        require(Regex("[a-z0-9_]{3,24}").matches(normalizedUsername)) { "El usuario debe tener 3–24 caracteres: letras, números o _." }
        val available = api.post("/rest/v1/rpc/is_username_available", JSONObject().put("candidate", normalizedUsername))
        // optBoolean reads a missing available field as false, so the name is then treated as
        // taken.
        if (!api.singleObject(available).optBoolean("available")) throw SupabaseException("Ese nombre de usuario ya está ocupado.")
        val metadata = JSONObject().put("username", normalizedUsername).put("display_name", displayName.trim())
        val body = JSONObject().put("email", email.trim()).put("password", password).put("data", metadata)
        val response = api.post("/auth/v1/signup", body)
        val root = JSONObject(response)
        return if (root.has("access_token") && !root.isNull("access_token")) AuthOutcome.SignedIn(save(sessionFrom(response))) else AuthOutcome.ConfirmationRequired
    }

    /**
     * Uses the password grant. The resulting session replaces activeSession and is persisted
     * through save. Only the email is trimmed; the password is sent exactly as typed.
     */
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
        // The whole redirect value is URL-encoded, so its own ? and & characters cannot break the
        // recover query. With no usable redirect the query is empty.
        val query = if (safeRedirect != null) "?redirect_to=${encode(safeRedirect)}" else ""
        api.post("/auth/v1/recover$query", JSONObject().put("email", email.trim()))
    }

    /**
     * Asks the server to end the session when one is known. The finally block clears local state
     * even if that call throws, so the user is signed out locally either way, and the exception
     * still reaches the caller.
     */
    override suspend fun signOut() {
        val current = activeSession ?: sessionStore.read()
        try { if (current != null) api.post("/auth/v1/logout", JSONObject(), current) } finally { activeSession = null; sessionStore.clear() }
    }

    /**
     * Loads the signed-in user's row through profile(). addPostComment and createPost also call it
     * to fill in the author of what they return.
     */
    override suspend fun myProfile(): Profile = profile(currentSession().userId)

    /**
     * Trims both fields and writes them through patchProfile, which returns the updated row.
     */
    override suspend fun updateMyProfile(displayName: String, bio: String): Profile {
        val session = currentSession()
        val body = JSONObject().put("display_name", displayName.trim()).put("bio", bio.trim())
        return patchProfile(session, body)
    }

    /**
     * Unlike register, this makes no separate availability check. The change_my_username RPC
     * receives the normalized name and returns the updated profile row, which is mapped with
     * toProfile.
     */
    override suspend fun changeUsername(username: String): Profile {
        val normalized = username.trim().lowercase(Locale.ROOT)
        require(normalized.matches(Regex("[a-z0-9_]{3,24}"))) { "El usuario debe tener 3–24 caracteres: letras, números o _." }
        val session = currentSession()
        val body = JSONObject().put("candidate", normalized)
        return api.post("/rest/v1/rpc/change_my_username", body, session).let { api.singleObject(it).toProfile() }
    }

    /**
     * Uploads into kind.bucket under a folder named after the user id, with a random UUID file
     * name, so every upload gets a new object path. It then builds that object's public URL and
     * patches it into the profile.
     */
    override suspend fun uploadMyImage(kind: ImageKind, upload: UploadPayload): Profile {
        val session = currentSession()
        // Example: ".JPEG" becomes "jpeg". An empty extension, or one made only of symbols, falls
        // back to "jpg".
        val ext = upload.extension.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "").ifBlank { "jpg" }
        val objectPath = "${session.userId}/${UUID.randomUUID()}.$ext"
        api.putBytes("/storage/v1/object/${kind.bucket}/$objectPath", upload.bytes, upload.mimeType, session)
        val publicUrl = "$configUrl/storage/v1/object/public/${kind.bucket}/$objectPath"
        // Any ImageKind other than AVATAR writes banner_url.
        val column = if (kind == ImageKind.AVATAR) "avatar_url" else "banner_url"
        return patchProfile(session, JSONObject().put(column, publicUrl))
    }

    /**
     * Terms shorter than two characters after trimming return an empty list without a request. The
     * encoded term is wrapped in * wildcards for case-insensitive ilike matches on username or
     * display name. The caller's own row is excluded, and at most 30 profiles come back, ordered
     * by username.
     */
    override suspend fun searchUsers(term: String): List<Profile> {
        val session = currentSession()
        val clean = term.trim()
        if (clean.length < 2) return emptyList()
        val q = encode(clean)
        val path = "/rest/v1/profiles?select=$PROFILE_COLUMNS&id=neq.${session.userId}&or=(username.ilike.*$q*,display_name.ilike.*$q*)&order=username.asc&limit=30"
        val array = JSONArray(api.get(path, session))
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toProfile() }
    }

    /**
     * Fetches one row by id with limit=1 and maps it through singleObject. The request carries the
     * current session, so it needs one even when reading another user's profile.
     */
    override suspend fun profile(userId: String): Profile {
        return api.singleObject(api.get("/rest/v1/profiles?select=$PROFILE_COLUMNS&id=eq.${encode(userId)}&limit=1", currentSession())).toProfile()
    }

    /**
     * True when at least one blocks row has the caller as blocker and userId as blocked. The
     * reverse direction is not checked.
     */
    override suspend fun isBlocked(userId: String): Boolean {
        val session = currentSession()
        return JSONArray(api.get("/rest/v1/blocks?select=blocker_id&blocker_id=eq.${session.userId}&blocked_id=eq.${encode(userId)}&limit=1", session)).length() > 0
    }

    /**
     * Blocking inserts with merge-duplicates, so repeating it does not collide with the existing
     * row. Unblocking deletes by the blocker and blocked pair.
     */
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
                extra = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal")
            )
        } else {
            api.delete(
                path = "/rest/v1/blocks?blocker_id=eq.${session.userId}&blocked_id=eq.${encode(userId)}",
                session = session
            )
        }
    }

    /**
     * Same existence check as isBlocked, against follows, with the caller as follower.
     */
    override suspend fun isFollowing(userId: String): Boolean {
        val session = currentSession()
        val response = api.get(
            "/rest/v1/follows?select=follower_id&follower_id=eq.${session.userId}&followed_id=eq.${encode(userId)}&limit=1",
            session
        )
        return JSONArray(response).length() > 0
    }

    /**
     * Following uses ignore-duplicates, which leaves an existing row untouched, whereas setBlocked
     * merges. Unfollowing deletes by the follower and followed pair.
     */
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
                extra = mapOf("Prefer" to "resolution=ignore-duplicates,return=minimal")
            )
        } else {
            api.delete(
                path = "/rest/v1/follows?follower_id=eq.${session.userId}&followed_id=eq.${encode(userId)}",
                session = session
            )
        }
    }

    /**
     * Both post listings go through postsFromRpc; this one passes followingOnly as
     * p_following_only to list_cat_chat_feed.
     */
    override suspend fun feed(followingOnly: Boolean): List<FeedPost> {
        return postsFromRpc(
            path = "/rest/v1/rpc/list_cat_chat_feed",
            body = JSONObject().put("p_following_only", followingOnly)
        )
    }

    /**
     * Passes the profile id and the savedOnly flag to list_profile_posts and maps the rows like
     * feed.
     */
    override suspend fun profilePosts(userId: String, savedOnly: Boolean): List<FeedPost> {
        return postsFromRpc(
            path = "/rest/v1/rpc/list_profile_posts",
            body = JSONObject()
                .put("p_profile_id", userId)
                .put("p_saved_only", savedOnly)
        )
    }

    /**
     * Maps each RPC row to a FeedPost. The author Profile is built from flattened author columns,
     * with only id, username, display name and avatar set. Entries that are not objects are
     * skipped. A row missing id, author_id or username throws JSONException and fails the whole
     * list. Missing counts and flags default to 0 or false.
     */
    private suspend fun postsFromRpc(path: String, body: JSONObject): List<FeedPost> {
        val session = currentSession()
        val response = api.post(path, body, session)
        val rows = JSONArray(response)
        return buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                val author = Profile(
                    id = row.getString("author_id"),
                    username = row.getString("username"),
                    displayName = row.stringOrNull("display_name") ?: row.getString("username"),
                    avatarUrl = row.stringOrNull("avatar_url")
                )
                add(
                    FeedPost(
                        id = row.getString("id"),
                        author = author,
                        content = row.stringOrNull("content").orEmpty(),
                        mediaPath = row.stringOrNull("media_path"),
                        mediaType = row.stringOrNull("media_type"),
                        mediaUrl = row.stringOrNull("media_path")?.let { publicStorageUrl("post-media", it) },
                        createdAt = row.stringOrNull("created_at").orEmpty(),
                        likesCount = row.optInt("likes_count"),
                        commentsCount = row.optInt("comments_count"),
                        likedByMe = row.optBoolean("liked_by_me"),
                        savedByMe = row.optBoolean("saved_by_me"),
                        followingAuthor = row.optBoolean("following_author")
                    )
                )
            }
        }
    }

    /**
     * Reads the single row returned by get_profile_stats. Missing counters become 0 through
     * optLong.
     */
    override suspend fun profileStats(userId: String): ProfileStats {
        val session = currentSession()
        val response = api.post(
            path = "/rest/v1/rpc/get_profile_stats",
            body = JSONObject().put("p_profile_id", userId),
            session = session
        )
        val row = api.singleObject(response)
        return ProfileStats(
            followers = row.optLong("followers_count"),
            following = row.optLong("following_count"),
            likes = row.optLong("likes_count"),
            posts = row.optLong("posts_count")
        )
    }

    /**
     * Embeds each comment's author profile through the post_comments_author_id_fkey relationship,
     * so one request returns comments together with their authors. Returns at most 100 comments,
     * oldest first.
     */
    override suspend fun postComments(postId: String): List<PostComment> {
        val path = "/rest/v1/post_comments?" +
            "select=id,post_id,author_id,body,created_at," +
            "author:profiles!post_comments_author_id_fkey($PROFILE_COLUMNS)" +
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

    /**
     * Example: "  hi  " is stored as "hi". A body made only of spaces trims to empty and fails the
     * 1..1000 check.
     */
    override suspend fun addPostComment(postId: String, body: String): PostComment {
        val cleanBody = body.trim()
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
            extra = mapOf("Prefer" to "return=representation")
        )
        // Only id and created_at come from the returned row. The body is the local trimmed text,
        // and the author comes from a second request through myProfile().
        val row = api.singleObject(response)
        return PostComment(
            id = row.getString("id"),
            postId = postId,
            author = myProfile(),
            body = cleanBody,
            createdAt = row.stringOrNull("created_at").orEmpty()
        )
    }

    /**
     * Content is trimmed and capped at 5000 characters. It may be empty only when media is
     * attached.
     */
    override suspend fun createPost(content: String, media: UploadPayload?): FeedPost {
        val cleanContent = content.trim()
        require(cleanContent.length <= 5_000) { "La publicación no puede superar 5000 caracteres." }
        require(cleanContent.isNotEmpty() || media != null) { "Escribe algo o adjunta una foto, video o audio." }

        var mediaPath: String? = null
        var mediaType: String? = null
        if (media != null) {
            // Parameters after ';' are dropped before checking the type family. Example:
            // "video/mp4; codecs=x" becomes "video/mp4" and passes, while "application/pdf" fails.
            val type = media.mimeType.substringBefore(';').lowercase()
            require(
                type.startsWith("image/") ||
                    type.startsWith("video/") ||
                    type.startsWith("audio/")
            ) { "Solo puedes publicar fotos, videos o audio." }
            // The limit is inclusive, so a file of exactly MAX_UPLOAD_BYTES bytes is accepted.
            require(media.bytes.size <= MAX_UPLOAD_BYTES) { "El archivo puede pesar como máximo 25 MB." }
            val session = currentSession()
            // Unlike uploadMyImage, an unusable extension falls back to "bin".
            val extension = media.extension.lowercase().replace(Regex("[^a-z0-9]"), "").ifBlank { "bin" }
            mediaPath = "${session.userId}/${UUID.randomUUID()}.$extension"
            mediaType = type
            // The bytes are stored first so the inserted row can reference mediaPath. The upload
            // and the row both use the stripped type, not the raw upload.mimeType.
            api.putBytes("/storage/v1/object/post-media/$mediaPath", media.bytes, type, session)
        }

        // The session is resolved again here because the one in the media branch is scoped to that
        // block.
        val session = currentSession()
        val response = api.post(
            path = "/rest/v1/posts",
            body = JSONObject()
                .put("author_id", session.userId)
                .put("content", cleanContent)
                .put("media_path", mediaPath ?: JSONObject.NULL)
                .put("media_type", mediaType ?: JSONObject.NULL),
            session = session,
            extra = mapOf("Prefer" to "return=representation")
        )
        val row = api.singleObject(response)
        // Counters and flags start at zero or false for a post that was just created. The author
        // comes from myProfile().
        return FeedPost(
            id = row.getString("id"),
            author = myProfile(),
            content = row.optString("content"),
            mediaPath = row.stringOrNull("media_path"),
            mediaType = row.stringOrNull("media_type"),
            mediaUrl = row.stringOrNull("media_path")?.let { publicStorageUrl("post-media", it) },
            createdAt = row.stringOrNull("created_at").orEmpty(),
            likesCount = 0,
            commentsCount = 0,
            likedByMe = false,
            savedByMe = false,
            followingAuthor = false
        )
    }

    override suspend fun deletePost(post: FeedPost) {
        val session = currentSession()
        // Refuses locally when the caller is not the author. The delete filter also includes
        // author_id, so only a row owned by the caller can match.
        if (post.author.id != session.userId) throw IllegalArgumentException("Solo puedes eliminar tus propias publicaciones.")
        api.delete("/rest/v1/posts?id=eq.${encode(post.id)}&author_id=eq.${session.userId}", session)
        post.mediaPath?.let { path ->
            // Reject path traversal segments before building the storage URL.
            val safePath = path.split('/').joinToString("/") { segment ->
                require(segment != "..") { "La ruta del archivo no es válida." }
                // Each segment is encoded separately so the '/' separators survive. Example: "u1/a
                // b.jpg" becomes "u1/a+b.jpg".
                encode(segment)
            }
            // A failure to delete the stored file is swallowed, so the post deletion still
            // completes for the caller.
            runCatching { api.delete("/storage/v1/object/post-media/$safePath", session) }
        }
    }

    /**
     * Liking twice does not collide because the insert ignores duplicates. Unliking deletes the
     * row for this post and user.
     */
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

    /**
     * Same pattern as setPostLiked, applied to saved_posts.
     */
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

    /**
     * Sends UGC_TERMS_VERSION as the accepted version, so changing that constant changes what gets
     * recorded.
     */
    override suspend fun acceptUgcTerms() {
        api.post(
            "/rest/v1/rpc/accept_ugc_terms",
            JSONObject().put("requested_version", UGC_TERMS_VERSION),
            currentSession()
        )
    }

    /**
     * reportUser and reportPost build the payload with trimmed reason and details. They differ
     * only in target_type and in which target id field is set, and both hand the payload to
     * submitReport.
     */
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

    override suspend fun reportPost(postId: String, reason: String, details: String) = submitReport(
        JSONObject()
            .put("reporter_id", currentSession().userId)
            .put("target_type", "post")
            .put("post_id", postId)
            .put("reason", reason.trim())
            .put("details", details.trim())
    )

    /**
     * Calls the delete-account edge function first. Local session state is cleared only after it
     * returns, so a failed call leaves the user signed in.
     */
    override suspend fun deleteAccount() {
        val session = currentSession()
        api.post("/functions/v1/delete-account", JSONObject(), session)
        activeSession = null
        sessionStore.clear()
    }

    /**
     * The checks run on the already trimmed values. Reason must be non-blank and at most 80
     * characters, and details at most 1000. The insert uses return=minimal, so nothing is read
     * back.
     */
    private suspend fun submitReport(payload: JSONObject) {
        require(payload.optString("reason").isNotBlank()) {
            "Elige un motivo para el reporte."
        }
        require(payload.optString("reason").length <= 80) {
            "El motivo es demasiado largo."
        }
        require(payload.optString("details").length <= 1_000) {
            "El detalle no puede superar 1000 caracteres."
        }
        api.post(
            path = "/rest/v1/content_reports",
            body = payload,
            session = currentSession(),
            extra = mapOf("Prefer" to "return=minimal")
        )
    }
    /**
     * Both conversation lists call an RPC with an empty body and share conversationsFromJson.
     */
    override suspend fun conversations(): List<Conversation> {
        val json = api.post("/rest/v1/rpc/list_my_conversations", JSONObject(), currentSession())
        return conversationsFromJson(json)
    }

    override suspend fun hiddenConversations(): List<Conversation> {
        val json = api.post("/rest/v1/rpc/list_my_hidden_conversations", JSONObject(), currentSession())
        return conversationsFromJson(json)
    }

    /**
     * Entries that are not objects are skipped. A null display_name falls back to username, and a
     * missing unread_count reads as 0. A missing id, other_user_id or username throws and fails
     * the list.
     */
    private fun conversationsFromJson(json: String): List<Conversation> {
        val array = JSONArray(json)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    Conversation(
                        id = item.getString("id"),
                        otherUserId = item.getString("other_user_id"),
                        username = item.getString("username"),
                        displayName = item.stringOrNull("display_name") ?: item.getString("username"),
                        avatarUrl = item.stringOrNull("avatar_url"),
                        lastMessage = item.stringOrNull("last_message"),
                        lastMessageAt = item.stringOrNull("last_message_at"),
                        unreadCount = item.optInt("unread_count")
                    )
                )
            }
        }
    }

    /**
     * Only the conversation id is read from the RPC result. A second request through profile()
     * fills in the other user's name and avatar, and the last-message fields and unread count are
     * left unset here.
     */
    override suspend fun startDirectConversation(userId: String): Conversation {
        val json = api.post(
            "/rest/v1/rpc/get_or_create_direct_conversation",
            JSONObject().put("other_id", userId),
            currentSession()
        )
        val item = api.singleObject(json)
        val other = profile(userId)
        return Conversation(
            id = item.getString("id"),
            otherUserId = other.id,
            username = other.username,
            displayName = other.displayName,
            avatarUrl = other.avatarUrl
        )
    }

    override suspend fun hideConversation(conversationId: String) {
        val session = currentSession()
        // Upsert so that hiding an already hidden conversation is not an error.
        api.post(
            "/rest/v1/conversation_hides",
            JSONObject().put("conversation_id", conversationId).put("user_id", session.userId),
            session,
            extra = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal")
        )
    }

    /**
     * Undoes hideConversation by deleting the caller's hide row for that conversation.
     */
    override suspend fun restoreConversation(conversationId: String) {
        val session = currentSession()
        val path = "/rest/v1/conversation_hides?conversation_id=eq.${encode(conversationId)}&user_id=eq.${session.userId}"
        api.delete(path, session)
    }

    /**
     * Loads every message of the conversation, oldest first, with no limit. Each message then
     * passes through resolveMessageMedia, and every one with a media_path costs one signing
     * request, made one after another.
     */
    override suspend fun messages(conversationId: String): List<ChatMessage> {
        val session = currentSession()
        val response = api.get(
            "/rest/v1/messages?select=id,conversation_id,sender_id,body,created_at,message_type,media_path,shared_post_id&conversation_id=eq.${encode(conversationId)}&order=created_at.asc",
            session
        )
        val array = JSONArray(response)
        return buildList {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(it.toMessage()) }
            }
        }.map { message -> resolveMessageMedia(message) }
    }

    /**
     * Sends the conversation id as p_conversation_id; the response is not read.
     */
    override suspend fun markConversationRead(conversationId: String) {
        val session = currentSession()
        api.post("/rest/v1/rpc/mark_conversation_read", JSONObject().put("p_conversation_id", conversationId), session)
    }

    override suspend fun sendMessage(
        conversationId: String,
        recipientId: String,
        body: String
    ): ChatMessage {
        val cleanBody = body.trim()
        require(cleanBody.isNotEmpty()) { "Escribe un mensaje antes de enviarlo." }
        // Example: 2000 characters after trimming are accepted and 2001 are rejected. The row
        // returned through return=representation is mapped with toMessage.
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
            extra = mapOf("Prefer" to "return=representation")
        )
        return api.singleObject(response).toMessage()
    }

    override suspend fun sharePostToConversation(
        conversationId: String,
        post: FeedPost
    ): ChatMessage {
        val session = currentSession()
        // Example: a post by "ana" with text becomes "Publicación de @ana: " followed by at most
        // 180 characters of its content. Blank content leaves only the prefix. shared_post_id
        // carries the link to the actual post.
        val summary = buildString {
            append("Publicación de @${post.author.username}")
            if (post.content.isNotBlank()) {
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
            extra = mapOf("Prefer" to "return=representation")
        )
        return api.singleObject(response).toMessage()
    }

    /**
     * Accepts images and videos only; unlike createPost, audio is not allowed. The object is
     * stored in chat-media under conversationId/userId/uuid. The returned message goes through
     * resolveMessageMedia so the caller gets a signed URL right away.
     */
    override suspend fun sendMediaMessage(
        conversationId: String,
        upload: UploadPayload
    ): ChatMessage {
        val mimeType = upload.mimeType.substringBefore(';').lowercase(Locale.ROOT)
        require(mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
            "Adjunta una foto o un video."
        }
        require(upload.bytes.size <= MAX_UPLOAD_BYTES) {
            "El archivo puede pesar como máximo 25 MB."
        }
        val session = currentSession()
        val extension = upload.extension.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]"), "")
            .ifBlank { "bin" }
        val path = "$conversationId/${session.userId}/${UUID.randomUUID()}.$extension"
        api.putBytes(
            path = "/storage/v1/object/chat-media/$path",
            bytes = upload.bytes,
            mimeType = mimeType,
            session = session
        )
        // Anything that passed the check and is not image/ is treated as video.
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
        // Only the eight strings in availableStickers are accepted. The sticker itself becomes the
        // message body, with message_type sticker.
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

    /**
     * Messages without a media_path come back unchanged. Otherwise it asks Storage to sign the
     * chat-media object for 3600 seconds, and a blank signedURL also leaves the message unchanged.
     */
    override suspend fun resolveMessageMedia(message: ChatMessage): ChatMessage {
        val path = message.mediaPath ?: return message
        val session = currentSession()
        val response = api.post(
            "/storage/v1/object/sign/chat-media/$path",
            JSONObject().put("expiresIn", 3_600),
            session
        )
        val signedPath = JSONObject(response).optString("signedURL")
        if (signedPath.isBlank()) return message
        // Example: a relative "/object/sign/chat-media/c/u/x.jpg?token=t" becomes configUrl +
        // "/storage/v1/object/sign/chat-media/c/u/x.jpg?token=t". A value starting with http is
        // used as it is.
        val url = if (signedPath.startsWith("http")) signedPath else "$configUrl/storage/v1$signedPath"
        return message.copy(mediaUrl = url)
    }

    /**
     * This function is not suspending, so it calls currentSessionUnsafe directly. Without a
     * session it throws at call time, before any flow exists to collect.
     */
    override fun observeMessages(conversationId: String): Flow<ChatMessage> =
        realtime.observeMessages(currentSessionUnsafe(), conversationId)

    /**
     * Patches the caller's own row by id and returns the updated row through
     * return=representation.
     */
    private suspend fun patchProfile(session: AuthSession, data: JSONObject): Profile {
        val response = api.patch(
            "/rest/v1/profiles?id=eq.${session.userId}",
            data,
            session,
            mapOf("Prefer" to "return=representation")
        )
        return api.singleObject(response).toProfile()
    }

    /**
     * Lookup order is activeSession, then the stored session. A session read from the store is not
     * written back into activeSession.
     */
    private fun currentSessionUnsafe(): AuthSession {
        return activeSession ?: sessionStore.read()
            ?: throw SupabaseException("La sesión terminó. Inicia sesión de nuevo.")
    }

    /**
     * Suspending wrapper with the same result as currentSessionUnsafe.
     */
    private suspend fun currentSession(): AuthSession = currentSessionUnsafe()

    /**
     * Used by signIn and register to set activeSession and persist the session together.
     */
    private fun save(session: AuthSession): AuthSession {
        activeSession = session
        sessionStore.save(session)
        return session
    }

    /**
     * Throws JSONException when user, access_token, refresh_token or user.id is missing. The email
     * may be absent and then becomes null.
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

    /**
     * Form-style encoding, so spaces become '+'. It is applied to ids and terms placed in query
     * strings and to storage path segments.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    private fun publicStorageUrl(bucket: String, path: String): String =
        "$configUrl/storage/v1/object/public/$bucket/$path"

    private fun <T> JSONArray.objects(transform: (JSONObject) -> T): List<T> =
        buildList {
            for (index in 0 until length()) optJSONObject(index)?.let { add(transform(it)) }
        }

    private companion object {
        /**
         * Column list shared by searchUsers, profile and postComments, so toProfile receives the
         * same fields from each of them.
         */
        const val PROFILE_COLUMNS = "id,username,display_name,bio,avatar_url,banner_url,username_changed_at,premium_until,ugc_terms_accepted_at,ugc_terms_version"

        const val UGC_TERMS_VERSION = "v1"

        // 25 MB
        const val MAX_UPLOAD_BYTES = 26_214_400
    }
}
