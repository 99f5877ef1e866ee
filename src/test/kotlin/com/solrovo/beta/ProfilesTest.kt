/*
 * Covers dealing with other users: search, opening a profile, following, blocking and reporting,
 * each checked in view-model state and in the backend's rows. poster signs a user in, publishes
 * one post as them and signs out, so the user signed in next sees a post by someone else. open
 * waits until the job returned by openProfile completes and returns the state at that point.
 */
package com.solrovo.beta

import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.ui.Destination
import com.solrovo.beta.ui.HomeTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfilesTest : AppHarness() {
    /**
     * Returns the poster's id; the post stays in the backend after sign-out.
     */
    private fun poster(name: String): String {
        val id = signIn(name)
        job { vm.acceptTermsAndPublish("hola de $name", null, activity.contentResolver) }
        job { vm.signOut() }
        return id
    }

    /**
     * The Profile passed has "?" for both names; only its id should matter, since the tests then
     * check the loaded username.
     */
    private fun open(id: String) = vm.openProfile(Profile(id, "?", "?")).let { j -> await { j.isCompleted } }

    @Test
    fun searchOpensTheFirstMatch() {
        val gato = poster("gato")
        signIn("gata")
        vm.openSearch()
        assertEquals(HomeTab.SEARCH, state.tab)
        // The @, the spaces and the capitals must not stop the match, and gata, the signed-in
        // user, is left out even though "gat" matches her name.
        vm.search(" @GAT ")
        val s = await { it.selectedProfilePosts.isNotEmpty() }
        assertEquals(listOf(gato), s.searchResults.map { it.id })
        // A search also opens the first result's profile; the await waits until that profile's
        // posts have loaded.
        assertEquals(Destination.USER_PROFILE to gato, s.destination to s.selectedProfile?.id)
        vm.search("perro")
        // A search with no match sets this notice and clears both the results and the selected
        // profile.
        assertEquals("No se encontraron usuarios.", await { it.notice != null }.notice)
        assertTrue(state.searchResults.isEmpty())
        assertNull(state.selectedProfile)
    }

    @Test
    fun openProfileLoadsProfileFlagsStatsAndPosts() {
        val gato = poster("gato")
        signIn("gata")
        // The last argument says whether the user already follows, so false makes this call a
        // follow.
        job { vm.toggleFollow(gato, "gato", false) }
        val s = open(gato)
        assertEquals("gato", s.selectedProfile?.username)
        assertEquals(true to false, s.selectedUserFollowing to s.selectedUserBlocked)
        // One follower, gata, and one post, gato's.
        assertEquals(1L to 1L, s.selectedProfileStats.followers to s.selectedProfileStats.posts)
        assertEquals("hola de gato", s.selectedProfilePosts.single().content)
    }

    @Test
    fun toggleFollowWritesTheFollowAndReloadsStats() {
        val me = signIn("gata")
        val gato = user("gato")
        open(gato)
        job { vm.toggleFollow(gato, "gato", false) }
        assertEquals("Ahora sigues a @gato.", state.notice)
        // Both sides reload their stats: gato's follower count and gata's following count each
        // become 1.
        assertEquals(1L to 1L, state.selectedProfileStats.followers to state.ownProfileStats.following)
        val row = backend.rows("follows").single()
        assertEquals(me to gato, row.getString("follower_id") to row.getString("followed_id"))
        job { vm.toggleFollow(gato, "gato", true) }
        assertEquals("Dejaste de seguir a @gato.", state.notice)
        assertEquals(false to 0L, state.selectedUserFollowing to state.selectedProfileStats.followers)
        assertTrue(backend.rows("follows").isEmpty())
    }

    @Test
    fun toggleBlockWritesTheBlock() {
        val me = signIn("gata")
        val gato = user("gato")
        open(gato)
        // toggleBlock takes no argument and acts on the profile opened just before.
        job { vm.toggleBlock() }
        assertEquals("Usuario bloqueado." to true, state.notice to state.selectedUserBlocked)
        val row = backend.rows("blocks").single()
        assertEquals(me to gato, row.getString("blocker_id") to row.getString("blocked_id"))
        // Loading the profile again must show the block as well.
        assertTrue(open(gato).selectedUserBlocked)
        job { vm.toggleBlock() }
        assertEquals("Usuario desbloqueado." to false, state.notice to state.selectedUserBlocked)
        assertTrue(backend.rows("blocks").isEmpty())
    }

    @Test
    fun reportsAreStored() {
        val gato = poster("gato")
        val me = signIn("gata")
        val post = state.feedPosts.single()
        // The reason and details carry spaces and are expected to be stored trimmed, as "spam" and
        // "insulta".
        job { vm.reportUser(gato, " spam ", " insulta ") }
        // 80 characters is the longest reason accepted; 81 is refused in the last test.
        job { vm.reportPost(post.id, "x".repeat(80), "") }
        assertEquals("Reporte enviado. Lo revisaremos.", state.notice)
        // Rows come back in insertion order: the user report first, then the post report.
        val (u, p) = backend.rows("content_reports")
        // Reads five columns as strings; target names the column that holds the reported id.
        fun cols(r: org.json.JSONObject, target: String) = listOf("reporter_id", "target_type", target, "reason", "details").map(r::getString)
        assertEquals(listOf(me, "user", gato, "spam", "insulta"), cols(u, "target_user_id"))
        assertEquals(listOf(me, "post", post.id, "x".repeat(80), ""), cols(p, "post_id"))
    }

    @Test
    fun refusesShortTermsSelfFollowAndBadReasons() {
        val me = signIn("gata")
        val gato = user("gato")
        // A one-letter query finds nobody, even though both usernames start with g.
        vm.search("g")
        assertEquals("No se encontraron usuarios.", await { it.notice != null }.notice)
        assertTrue(state.searchResults.isEmpty())
        val notices = listOf<() -> Unit>(
            { vm.toggleFollow(me, "gata", false) },
            { vm.reportUser(gato, "  ", "") },
            { vm.reportUser(gato, "x".repeat(81), "") },
        ).map { job(it).notice }
        assertEquals(listOf("No puedes seguir tu propio perfil.", "Elige un motivo para el reporte.", "El motivo es demasiado largo."), notices)
        assertTrue(backend.rows("follows").isEmpty() && backend.rows("content_reports").isEmpty())
    }
}
