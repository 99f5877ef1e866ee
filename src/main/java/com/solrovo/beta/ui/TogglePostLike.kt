/*
 * Flips the like on a post, sends it to the backend, then updates the count and flag on matching
 * posts through updatePostLists.
 */
package com.solrovo.beta.ui

import com.solrovo.beta.data.model.FeedPost

suspend fun AppViewModel.togglePostLike(post: FeedPost) {
    val liked = !post.likedByMe
    backend.setPostLiked(post.id, liked)
    update { current ->
        current.updatePostLists { candidate ->
            if (candidate.id == post.id) {
                candidate.copy(
                    likesCount = (candidate.likesCount + if (liked) 1 else -1).coerceAtLeast(0),
                    likedByMe = liked
                )
            } else {
                candidate
            }
        }
    }
}
