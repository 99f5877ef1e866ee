/*
 * Exercises Profile's derived initials and premium flag, and SupabaseHttpClient's row parsing and
 * configuration guard, with plain JUnit and no app harness.
 */
package com.solrovo.beta

import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.supabase.SupabaseConfig
import com.solrovo.beta.data.supabase.SupabaseException
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    private fun profile(displayName: String, username: String = "gata", premiumUntil: String? = null) =
        Profile(id = "1", username = username, displayName = displayName, premiumUntil = premiumUntil)

    @Test
    fun initialsFallBackToTheUsername() {
        // Leading blanks are skipped, a blank display name falls back to the username's first
        // letter, and with both empty the initials are the empty string.
        assertEquals("N", profile("  nube").initials)
        assertEquals("G", profile(" ").initials)
        assertEquals("", profile("", username = "").initials)
    }

    @Test
    fun premiumOnlyUntilAValidFutureDate() {
        // Premium needs premiumUntil to parse as an instant later than now: an hour ahead counts,
        // an hour ago does not, and an unparsable or null value is never premium.
        assertTrue(profile("Gata", premiumUntil = Instant.now().plusSeconds(3600).toString()).isPremium)
        assertFalse(profile("Gata", premiumUntil = Instant.now().minusSeconds(3600).toString()).isPremium)
        assertFalse(profile("Gata", premiumUntil = "mañana").isPremium)
        assertFalse(profile("Gata").isPremium)
    }

    @Test
    fun singleObjectTakesTheFirstRowOrFails() {
        val client = SupabaseHttpClient(SupabaseConfig("https://localhost", "key"))
        // An array yields its first element even after a leading space, a bare object is taken as
        // it is, and an empty array throws SupabaseException with the message checked below.
        assertEquals(1, client.singleObject(" [{\"id\":1},{\"id\":2}]").getInt("id"))
        assertEquals(3, client.singleObject("{\"id\":3}").getInt("id"))
        val empty = assertThrows(SupabaseException::class.java) { client.singleObject("[]") }
        assertEquals("Supabase no devolvió el registro esperado.", empty.message)
    }

    @Test
    fun requestsNeedAnHttpsUrlAndAKey() {
        // An http address counts as unconfigured even with a key set, so the request is refused
        // with IllegalStateException; only https URLs pass.
        val unset = assertThrows(IllegalStateException::class.java) {
            runBlocking { SupabaseHttpClient(SupabaseConfig("http://localhost", "key")).get("/rest/v1/profiles") }
        }
        assertEquals("Falta configurar SUPABASE_URL y SUPABASE_PUBLISHABLE_KEY en local.properties.", unset.message)
    }
}
