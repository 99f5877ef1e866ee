/*
 * Flips whether the user follows another account, sends it to the backend, then in one state
 * update marks that author's feed posts and sets a notice.
 */
package com.solrovo.beta.ui

suspend fun AppViewModel.toggleFollow(userId: String, username: String, currentlyFollowing: Boolean) {
    val next = !currentlyFollowing
    backend.setFollowing(userId, next)
    update { current ->
        val selectedFollowing = if (current.selectedProfile?.id == userId) next else current.selectedUserFollowing
        current.copy(
            feedPosts = current.feedPosts.map { post ->
                if (post.author.id == userId) post.copy(followingAuthor = next) else post
            },
            selectedUserFollowing = selectedFollowing,
            notice = if (next) "Ahora sigues a @$username." else "Dejaste de seguir a @$username."
        )
    }
}
