/*
 * Checks the photo and video viewers and back navigation. Most tests use FeedPost values built by
 * hand, with no one signed in. Only the last test publishes a real video post and taps the
 * bookmark in the rendered tree.
 */
package com.solrovo.beta

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.ui.Destination
import com.solrovo.beta.ui.HomeTab
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewersTest : AppHarness() {
    /**
     * Each post's id doubles as its content; mediaType is the field these tests vary.
     */
    private fun post(id: String, mediaType: String?) =
        FeedPost(id = id, author = Profile("a", "gata", "Gata"), content = id, mediaType = mediaType, createdAt = "")

    @Test
    fun viewersOpenAndGoBackWhereTheyCameFrom() {
        val video = post("v", "video/mp4")
        vm.chooseTab(HomeTab.SEARCH)
        vm.openVideo(video, listOf(video))
        // A photo opened over the video viewer is stacked on it, so back returns to the video and
        // clears the photo URL.
        vm.openPhoto("https://solrovo.example/foto.jpg")
        assertEquals(Destination.PHOTO_VIEWER, state.destination)
        // The activity's system back is expected to act as vm.back() does.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(Destination.VIDEO_VIEWER, state.destination)
        assertNull(state.photoViewerUrl)
        vm.back()
        assertEquals(Destination.HOME, state.destination)
        assertTrue(state.videoPosts.isEmpty())
        // A blank URL is ignored, and the destination stays HOME.
        vm.openPhoto(" ")
        assertEquals(Destination.HOME, state.destination)
    }

    @Test
    fun openVideoListsOnlyVideosAtTheTappedOne() {
        val (a, photo, b) = listOf(post("a", "video/mp4"), post("p", "image/png"), post("b", "video/webm"))
        // Only video posts are kept, in list order, and the index points at the tapped one: b is
        // second in [a, b], so the index is 1.
        vm.openVideo(b, listOf(a, photo, b))
        assertEquals(listOf(a, b) to 1, state.videoPosts to state.videoIndex)
        // Tapping a non-video while videos exist starts at index 0.
        vm.openVideo(photo, listOf(a, photo, b))
        assertEquals(listOf(a, b) to 0, state.videoPosts to state.videoIndex)
        // With no video in the list, the tapped post is shown alone.
        vm.openVideo(photo, listOf(photo))
        assertEquals(listOf(photo), state.videoPosts)
    }

    @Test
    fun backFromHomeTabsAndSearch() {
        // Search remembers the tab it was opened from: back returns to CHATS, and back from CHATS
        // goes to FOR_YOU.
        vm.chooseTab(HomeTab.CHATS)
        vm.openSearch()
        vm.back()
        assertEquals(HomeTab.CHATS, state.tab)
        vm.back()
        assertEquals(HomeTab.FOR_YOU, state.tab)
        vm.openProfile(Profile("x", "nube", "Nube"))
        vm.back()
        assertEquals(Destination.HOME to HomeTab.FOR_YOU, state.destination to state.tab)
        vm.chooseTab(HomeTab.CHATS)
        vm.openSearch()
        // A profile opened from search returns to SEARCH, and search then returns to CHATS.
        vm.openProfile(Profile("x", "nube", "Nube"))
        vm.back()
        assertEquals(HomeTab.SEARCH, state.tab)
        vm.openSearch()
        vm.back()
        assertEquals(HomeTab.CHATS, state.tab)
    }

    @Test
    fun theViewersBookmarkSavesThePostAndNoticesDismiss() {
        val id = signIn("gata")
        job { vm.acceptTermsAndPublish("Mi video", pick("clip.mp4", "video/mp4", byteArrayOf(1, 2)), activity.contentResolver) }
        vm.openVideo(state.feedPosts.first())
        activity.renderToPng(File("target/video-viewer.png"))
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        // Takes the first clickable node in the tree as the bookmark, so this relies on no other
        // clickable node coming before it.
        val bookmark = activity.scene!!.semanticsOwners.flatMap { nodes(it.unmergedRootSemanticsNode) }
            .first { SemanticsActions.OnClick in it.config }
        job { bookmark.config[SemanticsActions.OnClick].action!!() }
        assertTrue(state.videoPosts.single().savedByMe)
        assertEquals(id, backend.rows("saved_posts").single().getString("user_id"))
        // The notice is still the one left by publishing.
        assertEquals("Publicación compartida.", state.notice)
        vm.dismissNotice()
        assertNull(state.notice)
    }
}
