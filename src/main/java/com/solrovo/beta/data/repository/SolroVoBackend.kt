/*
 * Declares the operations the app's data layer offers for accounts, profiles, follows and blocks,
 * reports, posts and direct messaging. Callers get model objects such as Profile, FeedPost,
 * Conversation and ChatMessage rather than raw responses. Every member but observeMessages is a
 * suspend function. observeMessages instead returns a Flow, so messages for a conversation arrive
 * by collecting it rather than from one call.
 */
package com.solrovo.beta.data.repository

import com.solrovo.beta.data.model.AuthOutcome
import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.ChatMessage
import com.solrovo.beta.data.model.Conversation
import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.PostComment
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.ProfileStats
import com.solrovo.beta.data.model.UploadPayload
import kotlinx.coroutines.flow.Flow

interface SolroVoBackend {
    /**
     * Returns an AuthOutcome, not the AuthSession that signIn returns, so registering and signing
     * in hand back different result types.
     */
    suspend fun register(email: String, password: String, username: String, displayName: String): AuthOutcome
    suspend fun signIn(email: String, password: String): AuthSession
    suspend fun signOut()
    /**
     * The nullable return lets an implementation report that there is no session to restore, and
     * callers must handle null.
     */
    suspend fun restoreSession(): AuthSession?
    suspend fun acceptUgcTerms()
    /**
     * redirectTo may be null.
     */
    suspend fun requestPasswordReset(email: String, redirectTo: String?)
    suspend fun changeUsername(username: String): Profile

    suspend fun myProfile(): Profile
    suspend fun profile(userId: String): Profile
    suspend fun searchUsers(term: String): List<Profile>
    suspend fun updateMyProfile(displayName: String, bio: String): Profile
    suspend fun uploadMyImage(kind: ImageKind, upload: UploadPayload): Profile
    suspend fun setFollowing(userId: String, following: Boolean)
    suspend fun isFollowing(userId: String): Boolean
    suspend fun setBlocked(userId: String, blocked: Boolean)
    suspend fun isBlocked(userId: String): Boolean
    suspend fun reportUser(userId: String, reason: String, details: String)
    suspend fun deleteAccount()

    suspend fun createPost(content: String, media: UploadPayload?): FeedPost
    /**
     * Takes the whole FeedPost, while liking, saving and reporting take only the post id.
     */
    suspend fun deletePost(post: FeedPost)
    suspend fun setPostLiked(postId: String, liked: Boolean)
    suspend fun setPostSaved(postId: String, saved: Boolean)
    suspend fun postComments(postId: String): List<PostComment>
    suspend fun addPostComment(postId: String, body: String): PostComment
    suspend fun reportPost(postId: String, reason: String, details: String)
    /**
     * A bare feed() call passes followingOnly = false.
     */
    suspend fun feed(followingOnly: Boolean = false): List<FeedPost>
    suspend fun profileStats(userId: String): ProfileStats
    /**
     * savedOnly defaults to false when only a userId is given.
     */
    suspend fun profilePosts(userId: String, savedOnly: Boolean = false): List<FeedPost>

    suspend fun conversations(): List<Conversation>
    suspend fun hiddenConversations(): List<Conversation>
    suspend fun hideConversation(conversationId: String)
    suspend fun restoreConversation(conversationId: String)
    suspend fun markConversationRead(conversationId: String)
    suspend fun messages(conversationId: String): List<ChatMessage>
    /**
     * Unlike the media, sticker and share senders, this one also takes an explicit recipientId.
     */
    suspend fun sendMessage(conversationId: String, recipientId: String, body: String): ChatMessage
    suspend fun sendMediaMessage(conversationId: String, upload: UploadPayload): ChatMessage
    /**
     * Takes a ChatMessage and returns a ChatMessage rather than changing the one passed in.
     */
    suspend fun resolveMessageMedia(message: ChatMessage): ChatMessage
    suspend fun startDirectConversation(userId: String): Conversation
    suspend fun sharePostToConversation(conversationId: String, post: FeedPost): ChatMessage
    suspend fun sendStickerMessage(conversationId: String, sticker: String): ChatMessage
    /**
     * Not a suspend function, so it can be called outside a coroutine. Values arrive only as the
     * returned Flow is collected.
     */
    fun observeMessages(conversationId: String): Flow<ChatMessage>
}
