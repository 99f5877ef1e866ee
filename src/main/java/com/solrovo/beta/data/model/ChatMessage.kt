package com.solrovo.beta.data.model

/**
 * type is text, image, video, sticker or shared_post; mediaUrl is filled only once the media path is
 * signed.
 */
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val body: String,
    val createdAt: String,
    val type: String,
    val mediaPath: String?,
    val sharedPostId: String?,
    val mediaUrl: String? = null,
)
