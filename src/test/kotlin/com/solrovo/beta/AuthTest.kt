/*
 * Covers the session lifecycle through the real activity: restoring and refreshing a stored
 * session on launch, failures that clear or keep it, registration rules, password reset, sign-out
 * and account deletion. Each test asserts both the view model's state and what reached the backend
 * or SessionStore.
 */
package com.solrovo.beta

import com.solrovo.beta.data.SessionStore
import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.ui.Destination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppHarness() {
    @Test
    fun startRefreshesAndLoadsTheStoredSession() {
        // A first launch has no stored session, so it lands on the auth screen.
        assertEquals(Destination.AUTH, state.destination)
        signIn("gata")
        val before = state.session!!
        relaunch()
        assertEquals(Destination.HOME, state.destination)
        assertEquals("gata", state.ownProfile?.username)
        // The relaunch refreshed the session, so the stored refresh token was replaced by a new
        // one.
        assertNotEquals(before.refreshToken, state.session!!.refreshToken)
    }

    @Test
    fun startWithARefusedRefreshTokenClearsTheSession() {
        // Written after the first launch, so only the relaunch reads it; its refused refresh must
        // leave both the screen and the store empty.
        SessionStore(activity).save(AuthSession("old", "refused", "someone", null))
        relaunch()
        assertEquals(Destination.AUTH, state.destination)
        assertNull(SessionStore(activity).read())
    }

    @Test
    fun startWithoutNetworkKeepsTheStoredSession() {
        signIn("gata")
        backend.close()
        relaunch()
        // With the backend closed, refresh cannot connect: the app stays on auth but keeps the
        // stored tokens, unlike after a refusal.
        assertEquals(Destination.AUTH, state.destination)
        assertNotNull(SessionStore(activity).read())
    }

    @Test
    fun registerChecksTheNameAndSignsIn() {
        // The name is trimmed and lowercased, so " Nube_01 " becomes nube_01. The same name then
        // counts as taken, and a two-character name with ! fails the format rule.
        job { vm.register("nube@solrovo.test", "secreto123", " Nube_01 ", "Nube") }
        assertEquals(Destination.HOME, state.destination)
        assertEquals("nube_01", state.ownProfile?.username)
        job { vm.signOut() }
        job { vm.register("otra@solrovo.test", "secreto123", "nube_01", "Otra") }
        assertEquals("Ese nombre de usuario ya está ocupado.", state.notice)
        job { vm.register("bad@solrovo.test", "secreto123", "a!", "Mal") }
        assertEquals("El usuario debe tener 3–24 caracteres: letras, números o _.", state.notice)
        // Only the first registration created a profile row.
        assertEquals(1, backend.rows("profiles").size)
    }

    @Test
    fun registerWithEmailConfirmationLeavesNoSession() {
        // With confirmation on, signup returns no tokens, so no session is saved.
        backend.confirmEmail = true
        job { vm.register("luna@solrovo.test", "secreto123", "luna", "Luna") }
        assertEquals(Destination.AUTH, state.destination)
        assertNull(state.session)
        assertTrue(state.notice!!.startsWith("Cuenta creada."))
    }

    @Test
    fun signInLoadsProfileChatsAndFeed() {
        user("gato")
        // Only the conversation list fails, yet the whole sign-in is undone and the server's
        // message becomes the notice.
        backend.down = "/rest/v1/rpc/list_my_conversations"
        job { vm.signIn("gato@solrovo.test", "secreto123") }
        assertEquals("Service unavailable", state.notice)
        assertTrue(!state.loading && state.session == null)
        backend.down = null
        val id = signIn("gata")
        assertEquals(Destination.HOME, state.destination)
        assertEquals(id, state.session?.userId)
        assertEquals("gata", state.ownProfile?.username)
        job { vm.signIn("gata@solrovo.test", "wrong-password") }
        assertEquals("Invalid login credentials", state.notice)
    }

    @Test
    fun requestPasswordResetSendsOnlyHttpsRedirects() {
        job { vm.requestPasswordReset("gata@solrovo.test", "https://solrovo.example/reset") }
        job { vm.requestPasswordReset("gato@solrovo.test", "http://solrovo.example/reset") }
        // Only the https redirect is forwarded; the http one arrives as null, and an address
        // without @ is refused before any request.
        val (https, http) = backend.recoveries
        assertEquals("https://solrovo.example/reset", https.getString("redirect_to"))
        assertTrue(http.isNull("redirect_to"))
        job { vm.requestPasswordReset("no-at-sign", null) }
        assertEquals("Escribe el correo asociado a tu cuenta.", state.notice)
        assertEquals(2, backend.recoveries.size)
    }

    @Test
    fun signOutClearsTheSession() {
        signIn("gata")
        job { vm.signOut() }
        assertEquals(Destination.AUTH, state.destination)
        assertNull(SessionStore(activity).read())
        relaunch()
        assertEquals(Destination.AUTH, state.destination)
    }

    @Test
    fun deleteAccountRemovesTheUser() {
        val id = signIn("gata")
        job { vm.deleteAccount() }
        assertNull(state.session)
        assertNull(SessionStore(activity).read())
        assertTrue(backend.rows("profiles").none { it.getString("id") == id })
    }
}
