package com.solrovo.beta

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.solrovo.beta.data.repository.ImageKind
import com.solrovo.beta.ui.HomeTab
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OwnProfileTest : AppHarness() {
    /**
     * Renders 500 ms of virtual time, which is 32 frames of 16 ms, into target/<png>.png. It then
     * collects every node of every semantics owner depth-first, parents before children, from the
     * unmerged tree so each text and action stays on its own node.
     */
    private fun nodes(png: String): List<SemanticsNode> {
        activity.renderToPng(File("target/$png.png"), 500)
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        activity.scene!!.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Flattens the Text property of all nodes into one list of strings; nodes without text add
     * nothing.
     */
    private fun texts(png: String) = nodes(png).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * The null argument publishes the text with no media attachment.
     */
    private fun publish(text: String) = job { vm.acceptTermsAndPublish(text, null, activity.contentResolver) }

    @Test
    fun profileTabLoadsAndShowsStatsAndPosts() {
        signIn("gata")
        job { vm.saveProfile("Gata Negra", "Duerme al sol") }
        publish("Mi primer post")
        // Saving the only feed post gives the Saved list one entry; the await below waits for that
        // list to load.
        job { vm.togglePostSave(state.feedPosts.single()) }
        vm.chooseTab(HomeTab.PROFILE)
        val s = await { it.savedPosts.isNotEmpty() }
        // One post by gata and no followers.
        assertEquals(1L to 0L, s.ownProfileStats.posts to s.ownProfileStats.followers)
        assertEquals("Mi primer post", s.ownPosts.single().content)
        assertTrue(s.savedPosts.single().savedByMe)
        val shown = texts("own-profile")
        // containsAll ignores order and extra texts, and "0" and "1" are expected from the stats
        // counters; on failure the message prints the whole list.
        assertTrue(shown.toString(), shown.containsAll(listOf("Gata Negra", "@gata", "Duerme al sol", "Seguidores", "Siguiendo", "Me gusta", "Posts", "0", "1", "Mi primer post")))
    }

    @Test
    fun postMenuDeletesTheOwnPost() {
        signIn("gata")
        publish("Bórrame")
        vm.chooseTab(HomeTab.PROFILE)
        await { it.ownPosts.isNotEmpty() }
        // Finds the options icon by its content description; the click action sits on its parent
        // node, which is invoked inside job.
        val menu = nodes("own-profile-menu").first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Opciones de la publicación") }
        job { menu.parent!!.config[SemanticsActions.OnClick].action!!() }
        assertEquals("Publicación eliminada.", state.notice)
        // The deletion must reach both the view-model list and the backend's posts table.
        assertTrue(state.ownPosts.isEmpty() && backend.rows("posts").isEmpty())
        // Renders again to check that the text is gone from the screen as well.
        assertTrue("Bórrame" !in texts("own-profile-menu"))
    }

    @Test
    fun saveProfileTrimsAndStores() {
        signIn("gata")
        vm.chooseTab(HomeTab.PROFILE)
        // Clicks the parent of the first node whose texts include the label, re-rendering edit.png
        // each time so the tree is current.
        fun click(label: String) = nodes("edit").first { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            .parent!!.config[SemanticsActions.OnClick].action!!()
        click("Editar perfil")
        // Takes the first two nodes that accept SetText, in tree order, as name then bio; a third
        // is ignored, and fewer than two would throw.
        val (name, bio) = nodes("edit").filter { SemanticsActions.SetText in it.config }
        // The values carry spaces at both ends so that trimming before storage can be checked.
        name.config[SemanticsActions.SetText].action!!(AnnotatedString(" Gata Negra "))
        bio.config[SemanticsActions.SetText].action!!(AnnotatedString(" Duerme al sol "))
        job { click("Guardar") }
        assertEquals("Perfil actualizado.", state.notice)
        assertEquals("Gata Negra" to "Duerme al sol", state.ownProfile!!.let { it.displayName to it.bio })
        val row = backend.rows("profiles").single()
        assertEquals("Gata Negra" to "Duerme al sol", row.getString("display_name") to row.getString("bio"))
    }

    @Test
    fun changeUsernameNormalizesAndStamps() {
        signIn("gata")
        // " Gata_2 " is expected to be stored trimmed and lower-cased as "gata_2", with
        // username_changed_at stamped and the same stamp copied into state.
        job { vm.changeUsername(" Gata_2 ") }
        assertEquals("Nombre de usuario actualizado.", state.notice)
        val row = backend.rows("profiles").single()
        assertEquals("gata_2" to row.getString("username_changed_at"), state.ownProfile!!.let { it.username to it.usernameChangedAt })
        assertEquals("gata_2", row.getString("username"))
    }

    @Test
    fun uploadImageStoresAvatarAndBanner() {
        signIn("gata")
        job { vm.uploadImage(ImageKind.AVATAR, pick("cara.png", "image/png", byteArrayOf(1, 2, 3)), activity.contentResolver) }
        assertEquals("Foto actualizada.", state.notice)
        // 6 shl 20 is 6,291,456 bytes, exactly 6 MB, which is accepted; one byte more is refused
        // in the last test.
        job { vm.uploadImage(ImageKind.BANNER, pick("fondo.jpg", "image/jpeg", ByteArray(6 shl 20)), activity.contentResolver) }
        assertEquals("Fondo actualizado.", state.notice)
        // Each bucket must hold exactly one object, because single() fails otherwise.
        val (avatar, banner) = listOf("avatars", "banners").map { backend.objects(it).entries.single() }
        assertArrayEquals(byteArrayOf(1, 2, 3), avatar.value)
        assertEquals(6 shl 20, banner.value.size)
        val row = backend.rows("profiles").single()
        // Each stored URL must end in /object/public/<bucket>/<key>, naming the object that was
        // uploaded.
        assertEquals(listOf("avatars/${avatar.key}", "banners/${banner.key}"), listOf("avatar_url", "banner_url").map { row.getString(it).substringAfter("/object/public/") })
        assertEquals(row.getString("avatar_url") to row.getString("banner_url"), state.ownProfile!!.let { it.avatarUrl to it.bannerUrl })
    }

    @Test
    fun refusesBadUsernamesAndImages() {
        signIn("gata")
        user("nube")
        // Each call runs through job and its notice is kept; none of these inputs may leave a
        // trace in the backend.
        val notices = listOf<() -> Unit>(
            { vm.changeUsername("a!") },
            { vm.changeUsername(" NUBE ") },
            { vm.uploadImage(ImageKind.AVATAR, pick("a.txt", "text/plain", byteArrayOf(1)), activity.contentResolver) },
            { vm.uploadImage(ImageKind.AVATAR, pick("b.png", "image/png", ByteArray((6 shl 20) + 1)), activity.contentResolver) },
        ).map { job(it).notice }
        // In order: bad characters and length, "NUBE" trimmed and lower-cased to nube's taken
        // name, which the backend refuses with its own message, a non-image file, and an image one
        // byte over 6 MB.
        assertEquals(listOf("El usuario debe tener 3–24 caracteres: letras, números o _.", "Username is taken or invalid",
            "Selecciona una imagen para el perfil.", "La imagen debe pesar como máximo 6 MB."), notices)
        // first() is the profiles row inserted first.
        assertTrue(backend.rows("profiles").first().isNull("username_changed_at") && backend.objects("avatars").isEmpty())
    }
}
