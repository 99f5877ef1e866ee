/*
 * Flips a post's saved flag, sends it to the backend, then marks matching posts through
 * updatePostLists and sets a confirmation notice.
 */
package com.solrovo.beta.ui

import com.solrovo.beta.data.model.FeedPost

suspend fun AppViewModel.togglePostSave(post: FeedPost) {
    val saved = !post.savedByMe
    backend.setPostSaved(post.id, saved)
    update { current ->
        current.updatePostLists { candidate ->
            if (candidate.id == post.id) candidate.copy(savedByMe = saved) else candidate
        }.copy(notice = if (saved) "Publicación guardada." else "Publicación quitada de guardados.")
    }
}
