/*
 * Immutable feed entry that pairs a Profile author with text content, optional media fields and a
 * creation time kept as a string.
 */
package com.solrovo.beta.data.model

/**
 * Like and comment counts default to zero, and the liked, saved and following flags default to
 * false.
 */
data class FeedPost(
    val id: String,
    val author: Profile,
    val content: String,
    val mediaPath: String? = null,
    val mediaType: String? = null,
    val mediaUrl: String? = null,
    val createdAt: String,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val likedByMe: Boolean = false,
    val savedByMe: Boolean = false,
    val followingAuthor: Boolean = false,
)
