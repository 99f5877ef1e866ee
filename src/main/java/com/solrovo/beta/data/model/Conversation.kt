/*
 * Immutable conversation row with the other user's id, names and avatar, an optional last-message
 * preview, and an unread count that defaults to zero.
 */
package com.solrovo.beta.data.model

data class Conversation(
    val id: String,
    val otherUserId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val lastMessage: String? = null,
    val lastMessageAt: String? = null,
    val unreadCount: Int = 0,
)
