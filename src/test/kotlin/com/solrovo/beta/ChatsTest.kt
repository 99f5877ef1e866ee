/*
 * Tests chats with a second user driven from the side. other signs that user in through its own
 * repository, and says sends messages as them straight to the backend, while the app reacts
 * through its view model. Live delivery is checked by waiting for a sent message's id to appear in
 * state. The tests cover listing, hiding and restoring, opening from a profile or the list, read
 * marks, text, sticker and media messages, input checks, blocking and a refused realtime join.
 */
package com.solrovo.beta

import android.content.ContextWrapper
import com.solrovo.beta.data.SessionStore
import com.solrovo.beta.data.model.Conversation
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.repository.SupabaseSolroVoRepository
import com.solrovo.beta.data.supabase.SupabaseConfig
import com.solrovo.beta.data.supabase.SupabaseException
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import com.solrovo.beta.data.supabase.SupabaseRealtimeClient
import com.solrovo.beta.ui.Destination
import com.solrovo.beta.ui.HomeTab
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class ChatsTest : AppHarness() {
    /**
     * Rebuilt from BuildConfig on each access, the same way MainActivity builds it.
     */
    private val config get() = SupabaseConfig.fromBuildConfig()

    private fun other(name: String): SupabaseSolroVoRepository {
        user(name)
        // Redirects every preferences lookup to a file named after the user, so this second
        // session never overwrites the app's own stored session.
        val store = SessionStore(object : ContextWrapper(activity) {
            override fun getSharedPreferences(n: String?, mode: Int) = super.getSharedPreferences(name, mode)
        })
        return SupabaseSolroVoRepository(SupabaseHttpClient(config), SupabaseRealtimeClient(config), store, config.apiBase)
            .also { runBlocking { it.signIn("$name@solrovo.test", "secreto123") } }
    }

    /**
     * Opens or reuses the direct conversation with the app's signed-in user and returns the new
     * message id; repeated calls land in the same conversation, as the single-row checks below
     * show.
     */
    private fun SupabaseSolroVoRepository.says(body: String) =
        runBlocking { sendMessage(startDirectConversation(state.session!!.userId).id, "", body).id }

    // The join is not observable: say it again until one arrives live.
    private fun SupabaseSolroVoRepository.saysLive(body: String) {
        // Runs up to 20 rounds, each sending a fresh copy and polling 500ms for its id, so about
        // ten seconds at most; earlier copies may also be delivered.
        repeat(20) {
            val id = says(body)
            val until = System.currentTimeMillis() + 500
            while (System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper()
                if (state.messages.any { it.id == id }) return
                Thread.sleep(10)
            }
        }
        error("No live message")
    }

    private fun chatWith(name: String): String {
        val id = user(name)
        // Opening the profile loads it asynchronously; waiting on displayName makes sure
        // startConversation acts on this user.
        vm.openProfile(Profile(id, name, ""))
        await { it.selectedProfile?.displayName == name }
        job { vm.startConversation() }
        return id
    }

    private fun openChats(): Conversation {
        vm.chooseTab(HomeTab.CHATS)
        // Switching to the chats tab starts the load, and single() also asserts there is exactly
        // one conversation.
        return await { it.conversations.isNotEmpty() }.conversations.single()
    }

    @Test
    fun sharePostSendsItToTheConversation() {
        signIn("gata")
        job { vm.acceptTermsAndPublish("Mi siesta", null, activity.contentResolver) }
        val post = state.feedPosts.first()
        chatWith("gato")
        job { vm.sharePost(post, state.selectedConversation!!) }
        assertEquals("Publicación compartida con @gato.", state.notice)
        val row = backend.rows("messages").single()
        // A shared post is stored as message_type shared_post with the post id, and its body gets
        // readable text naming the author.
        assertEquals("shared_post" to post.id, row.getString("message_type") to row.getString("shared_post_id"))
        assertEquals("Publicación de @gata: Mi siesta", row.getString("body"))
    }

    @Test
    fun chatsListLastMessageAndUnreadCount() {
        signIn("gata")
        other("gato").apply { says("Hola"); says("¿Jugamos?") }
        val chat = openChats()
        assertEquals(backend.rows("conversations").single().getString("id"), chat.id)
        assertEquals(listOf("gato", "¿Jugamos?"), listOf(chat.username, chat.lastMessage))
        // Both messages from gato are unread, and the list shows the newer one.
        assertEquals(2, chat.unreadCount)
    }

    @Test
    fun hiddenChatsCanBeRestored() {
        val me = signIn("gata")
        other("gato").says("Hola")
        val chat = openChats()
        job { vm.hideConversation(chat) }
        assertEquals("Conversación ocultada. Puedes recuperarla en Chats ocultos.", state.notice)
        assertEquals(me, backend.rows("conversation_hides").single().getString("user_id"))
        job { vm.openHiddenChats() }
        assertEquals(Destination.HIDDEN_CHATS, state.destination)
        assertTrue(state.conversations.isEmpty())
        // Restoring removes the hide row and moves the chat back to the list; back from hidden
        // chats then returns to the chats tab.
        job { vm.restoreHiddenConversation(state.hiddenConversations.single()) }
        assertEquals("Conversación restaurada a tus chats.", state.notice)
        assertEquals(listOf(chat.id), state.conversations.map { it.id })
        assertTrue(state.hiddenConversations.isEmpty() && backend.rows("conversation_hides").isEmpty())
        vm.back()
        assertEquals(Destination.HOME to HomeTab.CHATS, state.destination to state.tab)
    }

    @Test
    fun startConversationFromAProfile() {
        val me = signIn("gata")
        val gato = chatWith("gato")
        val row = backend.rows("conversations").single()
        assertEquals(Destination.CONVERSATION, state.destination)
        assertEquals(row.getString("id") to "gato", state.selectedConversation?.let { it.id to it.username })
        // Compared as a set because the test does not fix which participant is user_a.
        assertEquals(setOf(me, gato), setOf(row.getString("user_a"), row.getString("user_b")))
    }

    @Test
    fun conversationFromListLoadsHistoryMarksReadAndGoesLive() {
        signIn("gata")
        val gato = other("gato").apply { says("Hola"); says("¿Jugamos?") }
        job { vm.openConversationFromList(openChats()) }
        assertEquals(listOf("Hola", "¿Jugamos?"), state.messages.map { it.body })
        // Awaited because the read mark can update the list after the opening job ends.
        await { it.conversations.single().unreadCount == 0 }
        vm.openProfile(state.selectedProfile!!)
        // Back from a profile opened inside the chat returns to the conversation, and the live
        // message that follows proves the subscription is active.
        vm.back()
        assertEquals(Destination.CONVERSATION, state.destination)
        gato.saysLive("Miau")
        vm.back()
        assertEquals(Destination.HOME to HomeTab.CHATS, state.destination to state.tab)
    }

    @Test
    fun aFailingReadMarkOnALiveMessageShowsANotice() {
        signIn("gata")
        val gato = other("gato").apply { says("Hola") }
        job { vm.openConversationFromList(openChats()) }
        // Set after the chat is open, so only the read mark sent for the next live message fails,
        // and that failure shows up as a notice.
        backend.down = "/rest/v1/rpc/mark_conversation_read"
        gato.saysLive("Miau")
        assertEquals("Service unavailable", await { it.notice != null }.notice)
    }

    @Test
    fun sendMessageStoresTheTrimmedText() {
        val me = signIn("gata")
        chatWith("gato")
        job { vm.sendMessage("  Hola gato  ") }
        val row = backend.rows("messages").single()
        // Surrounding spaces are trimmed before storing, and the sender is the signed-in user.
        assertEquals("Hola gato" to me, row.getString("body") to row.getString("sender_id"))
        assertEquals(listOf(row.getString("id")), state.messages.map { it.id })
        await { it.conversations.single().lastMessage == "Hola gato" }
    }

    @Test
    fun sendMediaMessageUploadsAndSignsThePhoto() {
        val me = signIn("gata")
        val gato = other("gato").apply { says("Hola") }
        job { vm.openConversationFromList(openChats()) }
        gato.saysLive("¿Foto?")
        val bytes = byteArrayOf(1, 2, 3)
        job { vm.sendMediaMessage(pick("foto.jpg", "image/jpeg", bytes), activity.contentResolver) }
        val message = state.messages.last()
        val path = backend.objects("chat-media").keys.single()
        // Upload paths start with the conversation id, then the sender id, and the same path is
        // stored on the message row.
        assertTrue(path.startsWith("${message.conversationId}/$me/"))
        assertEquals(path, backend.rows("messages").last().getString("media_path"))
        assertEquals("image" to "📷 Foto", message.type to message.body)
        // mediaUrl is a signed storage URL; only the part before ? is compared, and fetching it
        // returns the uploaded bytes.
        assertEquals("${config.apiBase}/storage/v1/object/sign/chat-media/$path", message.mediaUrl?.substringBefore('?'))
        assertArrayEquals(bytes, URL(message.mediaUrl).readBytes())
    }

    @Test
    fun sendStickerMessageSendsTheSticker() {
        signIn("gata")
        chatWith("gato")
        job { vm.sendStickerMessage("😺") }
        val row = backend.rows("messages").single()
        assertEquals("sticker" to "😺", row.getString("message_type") to row.getString("body"))
        assertEquals(row.getString("id"), state.messages.single().id)
    }

    @Test
    fun harmlessMistakesInAMessageAreRefused() {
        signIn("gata")
        chatWith("gato")
        // Each refusal is checked by its notice: blank text, 2001 characters, a sticker not on the
        // list and an audio file. None of them reaches the backend, while exactly 2000 characters
        // is accepted.
        assertEquals("Escribe un mensaje antes de enviarlo.", job { vm.sendMessage("   ") }.notice)
        assertEquals("El mensaje no puede superar 2000 caracteres.", job { vm.sendMessage("a".repeat(2001)) }.notice)
        assertEquals("Ese sticker no está disponible.", job { vm.sendStickerMessage("🐶") }.notice)
        val audio = pick("maullido.mp3", "audio/mpeg", byteArrayOf(1))
        assertEquals("Adjunta una foto o un video.", job { vm.sendMediaMessage(audio, activity.contentResolver) }.notice)
        assertTrue(backend.rows("messages").isEmpty() && backend.objects("chat-media").isEmpty())
        job { vm.sendMessage("a".repeat(2000)) }
        assertEquals(1, backend.rows("messages").size)
    }

    @Test
    fun aBlockedUserCannotBeMessaged() {
        signIn("gata")
        val gato = chatWith("gato")
        val chat = state.selectedConversation!!
        job { vm.toggleBlock() }
        assertEquals(gato, backend.rows("blocks").single().getString("blocked_id"))
        // Once the user is blocked, sending in the open chat and starting a conversation after
        // reopening it are both refused, and no message is stored.
        assertEquals("No puedes enviar mensajes a un usuario bloqueado.", job { vm.sendMessage("Hola") }.notice)
        job { vm.openConversationFromList(chat) }
        assertTrue(state.selectedUserBlocked)
        assertEquals("Desbloquea a este usuario antes de escribirle.", job { vm.startConversation() }.notice)
        assertTrue(backend.rows("messages").isEmpty())
    }

    @Test
    fun aRefusedRealtimeJoinEndsTheFlowWithItsReason() {
        signIn("gata")
        val michi = user("michi")
        val theirs = runBlocking { other("gato").startDirectConversation(michi).id }
        val flow = SupabaseRealtimeClient(config).observeMessages(state.session!!, theirs)
        // gata is not a participant of theirs, so the join is refused and the flow fails with the
        // server's reason. A timeout would throw a different exception, which the type check then
        // rejects.
        val error = runCatching { runBlocking { withTimeout(5_000) { flow.collect {} } } }.exceptionOrNull()
        assertTrue(error is SupabaseException)
        assertEquals("Not a participant of this conversation", error?.message)
    }
}
