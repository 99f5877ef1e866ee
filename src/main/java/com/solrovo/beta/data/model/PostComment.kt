/*
 * Immutable comment on a post, holding its id, postId, Profile author, body and creation-time
 * string.
 */
package com.solrovo.beta.data.model

data class PostComment(
    val id: String,
    val postId: String,
    val author: Profile,
    val body: String,
    val createdAt: String,
)
