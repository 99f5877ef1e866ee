/*
 * Tests the feed and posts: per-viewer flags and counts, the following filter, the terms gate
 * before publishing, media upload and removal, likes, saves, comments, and the text and media
 * limits. post re-reads the first feed item from the latest state, so after each job it shows
 * updated counts.
 */
package com.solrovo.beta

import android.net.Uri
import com.solrovo.beta.ui.HomeTab
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedPostsTest : AppHarness() {
    /**
     * Publishes through acceptTermsAndPublish, so each call accepts the terms first.
     */
    private fun publish(text: String, media: Uri? = null) =
        job { vm.acceptTermsAndPublish(text, media, activity.contentResolver) }

    private val post get() = state.feedPosts[0]

    @Test
    fun feedCarriesCountsAndViewerFlags() {
        // rata likes and saves its own post. After gata follows rata, the following feed shows
        // only that post, with rata's like counted but gata's flags false, since the flags are per
        // viewer.
        val rata = signIn("rata")
        publish("hola")
        job { vm.togglePostLike(post) }
        job { vm.togglePostSave(post) }
        job { vm.signOut() }
        signIn("gata")
        publish("mío")
        job { vm.toggleFollow(rata, "rata", false) }
        vm.chooseTab(HomeTab.FOR_YOU)
        await { it.feedPosts.any { p -> p.followingAuthor } }
        vm.setFollowingFeed(true)
        val seen = await { it.feedPosts.size == 1 }.feedPosts.single()
        assertEquals(1, seen.likesCount)
        assertFalse(seen.likedByMe || seen.savedByMe)
        assertTrue(seen.followingAuthor)
        vm.setFollowingFeed(false)
        await { it.feedPosts.size == 2 }
    }

    @Test
    fun publishNeedsTheTermsThenUploadsTheMedia() {
        signIn("gata")
        val bytes = byteArrayOf(1, 2, 3)
        val photo = pick("foto.png", "image/png", bytes)
        job { vm.publishPost("hola", photo, activity.contentResolver) }
        // Without accepted terms the post is refused and nothing is stored.
        assertEquals("Antes de publicar, acepta las normas de SolroVo.", state.notice)
        assertTrue(backend.rows("posts").isEmpty())
        publish(" hola ", photo)
        // Accepting records the terms version on the profile, and publishPost then works on its
        // own, as the second post shows.
        assertEquals("v1", backend.rows("profiles").single().getString("ugc_terms_version"))
        val row = backend.rows("posts").single()
        assertEquals("hola", row.getString("content"))
        assertEquals("image/png", row.getString("media_type"))
        // The MIME type comes from the content resolver, and the uploaded bytes sit under the
        // row's media_path.
        assertArrayEquals(bytes, backend.objects("post-media").getValue(row.getString("media_path")))
        assertEquals(row.getString("id"), post.id)
        assertEquals("Publicación compartida.", state.notice)
        job { vm.publishPost("otra", null, activity.contentResolver) }
        assertEquals(2, backend.rows("posts").size)
    }

    @Test
    fun deletePostRemovesTheRowAndItsMedia() {
        signIn("gata")
        publish("clip", pick("clip.mp4", "video/mp4", byteArrayOf(7)))
        job { vm.deletePost(post) }
        assertEquals("Publicación eliminada.", state.notice)
        assertTrue(state.feedPosts.isEmpty())
        assertTrue(backend.rows("posts").isEmpty())
        // Deleting a post also removes its media object.
        assertTrue(backend.objects("post-media").isEmpty())
    }

    @Test
    fun togglePostLikeAddsAndRemovesTheLike() {
        val me = signIn("gata")
        publish("hola")
        job { vm.togglePostLike(post) }
        assertEquals(me, backend.rows("post_likes").single().getString("user_id"))
        assertEquals(1, post.likesCount)
        relaunch()
        // After relaunch, likedByMe is reloaded from the backend, not kept in memory.
        assertTrue(post.likedByMe)
        job { vm.togglePostLike(post) }
        assertEquals(0, post.likesCount)
        assertTrue(backend.rows("post_likes").isEmpty())
    }

    @Test
    fun togglePostSaveSavesThePost() {
        val me = signIn("gata")
        publish("hola")
        job { vm.togglePostSave(post) }
        assertTrue(post.savedByMe)
        assertEquals(me, backend.rows("saved_posts").single().getString("user_id"))
        job { vm.togglePostSave(post) }
        assertFalse(post.savedByMe)
        assertTrue(backend.rows("saved_posts").isEmpty())
    }

    @Test
    fun commentsOpenAddAndClose() {
        val me = signIn("gata")
        publish("hola")
        vm.openComments(post)
        // Comments load asynchronously, so the test waits for commentsLoading to clear.
        assertTrue(await { !it.commentsLoading }.postComments.isEmpty())
        job { vm.addComment(post.id, " miau ") }
        val row = backend.rows("post_comments").single()
        assertEquals("miau" to me, row.getString("body") to row.getString("author_id"))
        assertEquals("miau", state.postComments.single().body)
        // The comment count rises in both the open comment post and the feed entry.
        assertEquals(1, state.commentPost!!.commentsCount)
        assertEquals(1, post.commentsCount)
        vm.closeComments()
        assertNull(state.commentPost)
        vm.openComments(post)
        assertEquals("gata", await { !it.commentsLoading }.postComments.single().author.username)
    }

    @Test
    fun commentLengthIsChecked() {
        signIn("gata")
        publish("hola")
        for (body in listOf("   ", "x".repeat(1001))) {
            job { vm.addComment(post.id, body) }
            // Text is trimmed first, so spaces alone count as 0 characters; 0 and 1001 both fail,
            // while 1000 passes.
            assertEquals("El comentario debe tener entre 1 y 1000 caracteres.", state.notice)
        }
        job { vm.addComment(post.id, "x".repeat(1000)) }
        assertEquals(1, backend.rows("post_comments").size)
    }

    @Test
    fun postTextAndMediaAreChecked() {
        signIn("gata")
        // Each notice maps to a text and media pair. The map keeps insertion order, and every pick
        // runs while the map is built, before any publish.
        mapOf(
            "Escribe algo o adjunta una foto, video o audio." to ("  " to null),
            "La publicación no puede superar 5000 caracteres." to ("x".repeat(5001) to null),
            "Solo puedes publicar fotos, videos o audio." to ("a" to pick("a.pdf", "application/pdf", byteArrayOf(1))),
            "El archivo puede pesar como máximo 25 MB." to ("a" to pick("b.mp4", "video/mp4", ByteArray(26_214_401))),
        ).forEach { (notice, case) ->
            publish(case.first, case.second)
            // The 26,214,401-byte video is one byte over 25 × 1024 × 1024.
            assertEquals(notice, state.notice)
        }
        assertTrue(backend.objects("post-media").isEmpty())
        // An audio-only post with no text and a text of exactly 5000 characters are both accepted.
        publish("", pick("c.mp3", "audio/mpeg", byteArrayOf(2)))
        publish("x".repeat(5000))
        assertEquals(2, backend.rows("posts").size)
    }

    @Test
    fun deletingAnotherUsersPostIsRefused() {
        signIn("rata")
        publish("hola")
        job { vm.signOut() }
        signIn("gata")
        job { vm.deletePost(post) }
        // Only the author may delete a post, so the row stays.
        assertEquals("Solo puedes eliminar tus propias publicaciones.", state.notice)
        assertEquals(1, backend.rows("posts").size)
    }
}
