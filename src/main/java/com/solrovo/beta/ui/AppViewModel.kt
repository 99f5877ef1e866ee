/*
 * Holds the app's whole screen state in one immutable AppUiState, published as a StateFlow, and
 * turns user actions into calls on SolroVoBackend whose results are merged back into that state.
 * Most changes go through update, which applies a copy transform to the current value; most
 * actions run through launchBusy, which raises the working flag, turns any thrown error into a
 * notice and lowers the flag again. Navigation is stored as a destination plus a tab, with return
 * fields recorded when a profile, video or photo viewer opens, so that back can restore the
 * previous place. A single subscription job carries live messages for the open conversation and is
 * cancelled when leaving it, on sign-out, on account deletion and in onCleared. Sign-in,
 * registration and session restore all pass through loadAuthenticated.
 */
package com.solrovo.beta.ui

import android.content.ContentResolver
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.solrovo.beta.data.model.AuthOutcome
import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.Conversation
import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.UploadPayload
import com.solrovo.beta.data.repository.SolroVoBackend
import com.solrovo.beta.data.repository.ImageKind
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The constructor is internal, so instances come from the companion factory.
 */
class AppViewModel internal constructor(
    internal val backend: SolroVoBackend,
) : ViewModel() {
    /**
     * This is the only writable copy of the state. Most writers use update, but init, signOut and
     * deleteAccount assign a fresh AppUiState, which drops every earlier field at once.
     */
    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    /**
     * This job collects live messages for the open conversation. It is null until a conversation
     * is first opened and is not reset after cancel, and cancelling a job that has already
     * finished has no effect.
     */
    private var subscription: Job? = null

    /**
     * On creation, the view model tries to resume a stored session. An exception from
     * restoreSession is treated the same as having no session, so the state simply leaves loading.
     */
    init {
        viewModelScope.launch {
            val existing = runCatching { backend.restoreSession() }.getOrNull()
            if (existing == null) {
                mutableState.value = AppUiState(loading = false)
                return@launch
            }
            // If the profile or the chat list fails to load, the whole state is replaced, which
            // drops the session that loadAuthenticated had set, and the error message becomes the
            // notice.
            runCatching { loadAuthenticated(existing) }.onFailure {
                mutableState.value = AppUiState(loading = false, notice = it.message ?: "No se pudo restaurar la sesión.")
            }
        }
    }

    fun dismissNotice() = update { it.copy(notice = null) }

    /**
     * Choosing a tab also reloads that tab's data, but only for CHATS, FOR_YOU and PROFILE; any
     * other tab just switches.
     */
    fun chooseTab(tab: HomeTab) {
        update { it.copy(destination = Destination.HOME, tab = tab) }
        if (tab == HomeTab.CHATS) refreshChats()
        if (tab == HomeTab.FOR_YOU) refreshFeed()
        if (tab == HomeTab.PROFILE) refreshOwnProfileData()
    }

    /**
     * The tab to return to is saved here. A second openSearch while search is already showing
     * keeps the earlier tab instead of recording SEARCH.
     */
    fun openSearch() =
        update { it.copy(destination = Destination.HOME, tab = HomeTab.SEARCH, returnTab = it.tabBeforeSearch()) }

    // While search is open, the tab that back returns to is the one before it, never search itself.
    private fun AppUiState.tabBeforeSearch() = if (tab == HomeTab.SEARCH) returnTab else tab

    /**
     * A failed sign-in reaches the user as a notice through launchBusy; loadAuthenticated clears
     * the session it set before rethrowing.
     */
    fun signIn(email: String, password: String) = launchBusy {
        loadAuthenticated(backend.signIn(email, password))
    }

    /**
     * The same notice is shown whatever the address is, as long as the backend call returns
     * without throwing.
     */
    fun requestPasswordReset(email: String, redirectTo: String?) = launchBusy {
        backend.requestPasswordReset(email, redirectTo)
        update { it.copy(notice = "Si el correo está registrado, recibirás un enlace para restablecer la contraseña.") }
    }

    /**
     * ConfirmationRequired keeps the user on the auth screen with no session stored, while
     * SignedIn follows the normal sign-in path.
     */
    fun register(email: String, password: String, username: String, displayName: String) = launchBusy {
        when (val outcome = backend.register(email, password, username, displayName)) {
            is AuthOutcome.SignedIn -> loadAuthenticated(outcome.session)
            AuthOutcome.ConfirmationRequired -> update {
                it.copy(destination = Destination.AUTH, notice = "Cuenta creada. Revisa tu correo y confirma la cuenta antes de iniciar sesión.")
            }
        }
    }

    /**
     * The backend sign-out runs first. If it throws, launchBusy shows the error, and the local
     * state and subscription are left as they were.
     */
    fun signOut() = launchBusy {
        backend.signOut()
        subscription?.cancel()
        mutableState.value = AppUiState(loading = false, notice = "Sesión cerrada.")
    }

    /**
     * This runs outside launchBusy, so it never touches the working flag, and it does nothing
     * without a session.
     */
    fun refreshChats() = viewModelScope.launch {
        if (state.value.session == null) return@launch
        runCatching { backend.conversations() }.fold(
            onSuccess = { chats -> update { it.copy(conversations = chats) } },
            onFailure = { showError(it) },
        )
    }

    fun setFollowingFeed(followingOnly: Boolean) {
        update { it.copy(followingFeedOnly = followingOnly) }
        refreshFeed(followingOnly)
    }

    /**
     * The default reads the filter at call time. setFollowingFeed passes it explicitly after
     * storing it. A reply for a filter that is no longer chosen is dropped.
     */
    fun refreshFeed(followingOnly: Boolean = state.value.followingFeedOnly) = viewModelScope.launch {
        if (state.value.session == null) return@launch
        val reply = runCatching { backend.feed(followingOnly) }
        // If the user picks following (true) and then all (false) before the first reply arrives,
        // the reply for true is discarded here and only the reply for false is applied.
        if (state.value.followingFeedOnly != followingOnly) return@launch
        // On failure, the list is emptied rather than kept stale, and feedIssue carries the
        // message for display.
        reply.fold(
            onSuccess = { posts -> update { it.copy(feedPosts = posts, feedIssue = null) } },
            onFailure = { update { s -> s.copy(feedPosts = emptyList(), feedIssue = it.message ?: "No se pudo cargar Para ti.") } },
        )
    }

    fun publishPost(content: String, mediaUri: Uri?, resolver: ContentResolver) = launchBusy {
        // A missing own profile or a stored version other than CURRENT_UGC_TERMS_VERSION throws
        // here, and launchBusy turns the message into a notice.
        if (state.value.ownProfile?.ugcTermsVersion != CURRENT_UGC_TERMS_VERSION) {
            error("Antes de publicar, acepta las normas de SolroVo.")
        }
        publishPostAfterConsent(content, mediaUri, resolver)
    }

    /**
     * Acceptance is recorded on the backend first and then mirrored locally with the current time
     * and version, so later publishPost calls pass the check without reloading the profile. If no
     * own profile is loaded, the local copy stays null.
     */
    fun acceptTermsAndPublish(content: String, mediaUri: Uri?, resolver: ContentResolver) = launchBusy {
        backend.acceptUgcTerms()
        update {
            it.copy(
                ownProfile = it.ownProfile?.copy(
                    ugcTermsAcceptedAt = Instant.now().toString(),
                    ugcTermsVersion = CURRENT_UGC_TERMS_VERSION,
                ),
            )
        }
        publishPostAfterConsent(content, mediaUri, resolver)
    }

    // Uploads the optional media and creates the post once the community terms are accepted.
    private suspend fun publishPostAfterConsent(content: String, mediaUri: Uri?, resolver: ContentResolver) {
        // The picked media is read fully into memory on the IO dispatcher before the post is
        // created.
        val upload = mediaUri?.let { readUpload(it, resolver) }
        val post = backend.createPost(content, upload)
        // The new post goes to the front of the feed. composerClearToken rises by one on each
        // successful publish, so observers get a changed value for every post.
        update {
            it.copy(
                feedPosts = listOf(post) + it.feedPosts,
                feedIssue = null,
                composerClearToken = it.composerClearToken + 1,
                notice = "Publicación compartida.",
            )
        }
    }

    /**
     * After the backend confirms, only the feed, own and saved lists are filtered by id.
     */
    fun deletePost(post: FeedPost) = launchBusy {
        backend.deletePost(post)
        update {
            it.copy(
                feedPosts = it.feedPosts.filterNot { item -> item.id == post.id },
                ownPosts = it.ownPosts.filterNot { item -> item.id == post.id },
                savedPosts = it.savedPosts.filterNot { item -> item.id == post.id },
                notice = "Publicación eliminada.",
            )
        }
    }

    // The own-profile grid's post menu: its action deletes the own post.
    fun publicProfilePostMenu(post: FeedPost) = deletePost(post)

    /**
     * The viewer's playlist is built from the video posts in sourcePosts. Example: with
     * sourcePosts [image A, video B, video C] and post C, the playlist is [B, C] with index 1. If
     * the post is not in the playlist, indexOfFirst returns -1, which is clamped to 0; if there
     * are no videos, the playlist holds only the post.
     */
    fun openVideo(post: FeedPost, sourcePosts: List<FeedPost> = state.value.feedPosts) {
        val videos = sourcePosts.filter { it.mediaType?.startsWith("video/") == true }
        val selectedList = if (videos.isEmpty()) listOf(post) else videos
        val initial = selectedList.indexOfFirst { it.id == post.id }.coerceAtLeast(0)
        update {
            // back reads videoReturnDestination to return to the screen the viewer was opened
            // from.
            it.copy(
                destination = Destination.VIDEO_VIEWER,
                videoPosts = selectedList,
                videoIndex = initial,
                videoReturnDestination = it.destination,
            )
        }
    }

    /**
     * Blank URLs are ignored, so the viewer never opens without an image address.
     */
    fun openPhoto(url: String, title: String = "Foto del chat") {
        if (url.isBlank()) return
        update {
            it.copy(
                destination = Destination.PHOTO_VIEWER,
                photoViewerUrl = url,
                photoViewerTitle = title,
                photoReturnDestination = it.destination,
            )
        }
    }

    /**
     * The notice appears only after the backend accepts the report; a failure shows the error
     * instead.
     */
    fun reportUser(userId: String, reason: String, details: String) = launchBusy {
        backend.reportUser(userId, reason, details)
        update { it.copy(notice = "Reporte enviado. Lo revisaremos.") }
    }

    /**
     * Same flow as reportUser, but for a post.
     */
    fun reportPost(postId: String, reason: String, details: String) = launchBusy {
        backend.reportPost(postId, reason, details)
        update { it.copy(notice = "Reporte enviado. Lo revisaremos.") }
    }

    /**
     * Works like signOut, except the backend deletion must succeed before the local state and
     * subscription are wiped.
     */
    fun deleteAccount() = launchBusy {
        backend.deleteAccount()
        subscription?.cancel()
        mutableState.value = AppUiState(loading = false, notice = "La cuenta y sus datos asociados se eliminaron.")
    }

    fun togglePostLike(post: FeedPost) = launchBusy {
        // The count moves by one and is clamped at 0, so unliking a post showing 0 likes keeps 0.
        val liked = !post.likedByMe
        backend.setPostLiked(post.id, liked)
        update { current ->
            current.updatePostLists { item ->
                if (item.id != post.id) item else item.copy(
                    likedByMe = liked,
                    likesCount = (item.likesCount + if (liked) 1 else -1).coerceAtLeast(0),
                )
            }
        }
    }

    /**
     * Same order as liking: backend first, then updatePostLists flips savedByMe on every copy of
     * the post. Membership of savedPosts does not change here.
     */
    fun togglePostSave(post: FeedPost) = launchBusy {
        val saved = !post.savedByMe
        backend.setPostSaved(post.id, saved)
        update { current ->
            current.updatePostLists { item ->
                if (item.id != post.id) item else item.copy(
                    savedByMe = saved,
                )
            }
        }
    }

    /**
     * The comment sheet shows an empty list with a loading flag right away and is filled in later.
     * A failure clears the flag and shows the message, but commentPost stays set.
     */
    fun openComments(post: FeedPost) = viewModelScope.launch {
        update { it.copy(commentPost = post, postComments = emptyList(), commentsLoading = true) }
        runCatching { backend.postComments(post.id) }.fold(
            onSuccess = { comments -> update { it.copy(postComments = comments, commentsLoading = false) } },
            onFailure = { update { s -> s.copy(commentsLoading = false, notice = it.message ?: "No se pudieron cargar los comentarios.") } },
        )
    }

    fun closeComments() = update { it.copy(commentPost = null, postComments = emptyList()) }

    /**
     * Once the backend returns the new comment, each listed copy of the post and the open comment
     * post gain one in commentsCount. The comment itself is appended only when the open sheet
     * belongs to the same post.
     */
    fun addComment(postId: String, body: String) = launchBusy {
        val comment = backend.addPostComment(postId, body)
        update { current ->
            val commentsCountUpdate: (FeedPost) -> FeedPost = {
                if (it.id == postId) it.copy(commentsCount = it.commentsCount + 1) else it
            }
            current.copy(
                feedPosts = current.feedPosts.map(commentsCountUpdate),
                ownPosts = current.ownPosts.map(commentsCountUpdate),
                savedPosts = current.savedPosts.map(commentsCountUpdate),
                selectedProfilePosts = current.selectedProfilePosts.map(commentsCountUpdate),
                commentPost = current.commentPost?.let { if (it.id == postId) it.copy(commentsCount = it.commentsCount + 1) else it },
                postComments = if (current.commentPost?.id == postId) current.postComments + comment else current.postComments,
                notice = "Comentario publicado.",
            )
        }
    }

    /**
     * refreshChats is launched, not awaited, so the notice can appear before the chat list
     * reloads.
     */
    fun sharePost(post: FeedPost, conversation: Conversation) = launchBusy {
        backend.sharePostToConversation(conversation.id, post)
        refreshChats()
        update { it.copy(notice = "Publicación compartida con @${conversation.username}.") }
    }

    /**
     * The hidden list is loaded before navigating, so a failed load keeps the user where they are.
     */
    fun openHiddenChats() = launchBusy {
        val hidden = backend.hiddenConversations()
        update { it.copy(destination = Destination.HIDDEN_CHATS, hiddenConversations = hidden) }
    }

    /**
     * The three backend calls run in order; the first failure stops the rest and leaves both lists
     * unchanged.
     */
    fun restoreHiddenConversation(conversation: Conversation) = launchBusy {
        backend.restoreConversation(conversation.id)
        val hidden = backend.hiddenConversations()
        val chats = backend.conversations()
        update { it.copy(hiddenConversations = hidden, conversations = chats, notice = "Conversación restaurada a tus chats.") }
    }

    fun search(term: String) = viewModelScope.launch {
        val normalized = term.trim().removePrefix("@")
        if (normalized.isEmpty()) {
            update { it.copy(selectedProfile = null) }
            return@launch
        }
        runCatching { backend.searchUsers(normalized) }.fold(
            onSuccess = { found ->
                update { it.copy(searchResults = found) }
                if (found.isEmpty()) update { it.copy(selectedProfile = null, notice = "No se encontraron usuarios.") }
                else openProfile(found.first())
            },
            onFailure = { showError(it) },
        )
    }

    /**
     * Navigation happens immediately with the given profile and with the block and follow flags
     * reset to false, and fresh data is loaded after. Only CONVERSATION is remembered as a return
     * point; every other origin returns to HOME.
     */
    fun openProfile(profile: Profile) = viewModelScope.launch {
        val returnDestination = if (state.value.destination == Destination.CONVERSATION) {
            Destination.CONVERSATION
        } else {
            Destination.HOME
        }
        update {
            it.copy(
                destination = Destination.USER_PROFILE,
                selectedProfile = profile,
                returnTab = it.tabBeforeSearch(),
                profileReturnDestination = returnDestination,
                selectedUserBlocked = false,
                selectedUserFollowing = false,
            )
        }
        // The five calls run one after another. The first failure discards them all, so the
        // placeholder profile and flags stay and the error becomes a notice. Nested Triples carry
        // the five values.
        runCatching {
            val freshProfile = backend.profile(profile.id)
            val blocked = backend.isBlocked(profile.id)
            val following = backend.isFollowing(profile.id)
            val stats = backend.profileStats(profile.id)
            val posts = backend.profilePosts(profile.id)
            Triple(freshProfile, blocked, Triple(following, stats, posts))
        }
            .onSuccess { (freshProfile, blocked, rest) ->
                val (following, stats, posts) = rest
                update {
                    it.copy(
                        selectedProfile = freshProfile,
                        selectedUserBlocked = blocked,
                        selectedUserFollowing = following,
                        selectedProfileStats = stats,
                        selectedProfilePosts = posts,
                    )
                }
            }
            .onFailure { showError(it) }
    }

    /**
     * Following your own profile is refused before any backend call. After the toggle, the
     * target's stats and your own profile, stats, posts and saved posts are reloaded so the counts
     * match the server.
     */
    fun toggleFollow(userId: String, username: String, currentlyFollowing: Boolean) = launchBusy {
        if (userId == state.value.session?.userId) {
            error("No puedes seguir tu propio perfil.")
        }
        backend.setFollowing(userId, !currentlyFollowing)
        val targetStats = backend.profileStats(userId)
        val ownProfile = backend.myProfile()
        val ownStats = backend.profileStats(ownProfile.id)
        val ownPosts = backend.profilePosts(ownProfile.id)
        val savedPosts = backend.profilePosts(ownProfile.id, savedOnly = true)
        update {
            it.copy(
                selectedUserFollowing = !currentlyFollowing,
                selectedProfileStats = if (it.selectedProfile?.id == userId) targetStats else it.selectedProfileStats,
                ownProfile = ownProfile,
                ownProfileStats = ownStats,
                ownPosts = ownPosts,
                savedPosts = savedPosts,
                feedPosts = if (it.followingFeedOnly) emptyList() else it.feedPosts,
                notice = if (currentlyFollowing) "Dejaste de seguir a @$username." else "Ahora sigues a @$username.",
            )
        }
        // In following-only mode the feed was just emptied, and this reload fills it again with
        // the new follow set.
        refreshFeed()
    }

    /**
     * The block state toggles relative to the displayed flag for the selected profile; without a
     * selected profile, nothing happens.
     */
    fun toggleBlock() = launchBusy {
        val target = state.value.selectedProfile ?: return@launchBusy
        val nextValue = !state.value.selectedUserBlocked
        backend.setBlocked(target.id, nextValue)
        update {
            it.copy(
                selectedUserBlocked = nextValue,
                notice = if (nextValue) "Usuario bloqueado." else "Usuario desbloqueado.",
            )
        }
    }

    /**
     * Writing is refused while the selected user is marked blocked; otherwise the conversation
     * returned by the backend is opened.
     */
    fun startConversation() = launchBusy {
        val target = state.value.selectedProfile ?: return@launchBusy
        if (state.value.selectedUserBlocked) error("Desbloquea a este usuario antes de escribirle.")
        val conversation = backend.startDirectConversation(target.id)
        openConversation(conversation)
    }

    /**
     * After the backend hides the conversation, it is removed locally at once and the user lands
     * on Chats; refreshChats then reloads the list from the server.
     */
    fun hideConversation(conversation: Conversation) = launchBusy {
        backend.hideConversation(conversation.id)
        update {
            it.copy(
                conversations = it.conversations.filterNot { c -> c.id == conversation.id },
                destination = Destination.HOME,
                tab = HomeTab.CHATS,
                notice = "Conversación ocultada. Puedes recuperarla en Chats ocultos.",
            )
        }
        refreshChats()
    }

    fun openConversationFromList(conversation: Conversation) = launchBusy {
        openConversation(conversation)
    }

    /**
     * All three send methods share this shape: they need an open conversation, refuse when the
     * user is blocked, send, and append the returned message only if its id is not already
     * present, since the live subscription may have added it first.
     */
    fun sendMessage(body: String) = launchBusy {
        val current = state.value.selectedConversation ?: return@launchBusy
        if (state.value.selectedUserBlocked) error("No puedes enviar mensajes a un usuario bloqueado.")
        val message = backend.sendMessage(current.id, current.otherUserId, body)
        update {
            if (it.messages.any { item -> item.id == message.id }) it else it.copy(messages = it.messages + message)
        }
        refreshChats()
    }

    /**
     * The picked file is read through the resolver on the IO dispatcher before upload.
     */
    fun sendMediaMessage(uri: Uri, resolver: ContentResolver) = launchBusy {
        val current = state.value.selectedConversation ?: return@launchBusy
        if (state.value.selectedUserBlocked) error("No puedes enviar mensajes a un usuario bloqueado.")
        val upload = readUpload(uri, resolver)
        val message = backend.sendMediaMessage(current.id, upload)
        update {
            if (it.messages.any { item -> item.id == message.id }) it else it.copy(messages = it.messages + message)
        }
        refreshChats()
    }

    /**
     * Follows sendMessage, sending a sticker value instead of text.
     */
    fun sendStickerMessage(sticker: String) = launchBusy {
        val current = state.value.selectedConversation ?: return@launchBusy
        if (state.value.selectedUserBlocked) error("No puedes enviar mensajes a un usuario bloqueado.")
        val message = backend.sendStickerMessage(current.id, sticker)
        update {
            if (it.messages.any { item -> item.id == message.id }) it else it.copy(messages = it.messages + message)
        }
        refreshChats()
    }

    /**
     * Uses the cached own profile when there is one and fetches it otherwise; a failed fetch ends
     * silently. Stats, own posts and saved posts load in order and are stored together only if all
     * three succeed.
     */
    private fun refreshOwnProfileData() = viewModelScope.launch {
        val profile = state.value.ownProfile ?: runCatching { backend.myProfile() }.getOrNull() ?: return@launch
        runCatching {
            val stats = backend.profileStats(profile.id)
            val posts = backend.profilePosts(profile.id)
            val saved = backend.profilePosts(profile.id, savedOnly = true)
            Triple(stats, posts, saved)
        }.onSuccess { (stats, posts, saved) ->
            update {
                it.copy(
                    ownProfile = profile,
                    ownProfileStats = stats,
                    ownPosts = posts,
                    savedPosts = saved,
                )
            }
        }.onFailure { showError(it) }
    }

    fun saveProfile(displayName: String, bio: String) = launchBusy {
        val profile = backend.updateMyProfile(displayName, bio)
        update { it.copy(ownProfile = profile, notice = "Perfil actualizado.") }
    }

    fun changeUsername(username: String) = launchBusy {
        val profile = backend.changeUsername(username)
        update { it.copy(ownProfile = profile, notice = "Nombre de usuario actualizado.") }
    }

    /**
     * The checks run after reading: the MIME type must start with image/, and the size must be at
     * most 6 * 1024 * 1024 = 6,291,456 bytes. A failed require throws IllegalArgumentException,
     * and its message becomes the notice.
     */
    fun uploadImage(kind: ImageKind, uri: Uri, resolver: ContentResolver) = launchBusy {
        val upload = readUpload(uri, resolver)
        require(upload.mimeType.startsWith("image/")) { "Selecciona una imagen para el perfil." }
        require(upload.bytes.size <= 6 * 1024 * 1024) { "La imagen debe pesar como máximo 6 MB." }
        val profile = backend.uploadMyImage(kind, upload)
        update {
            it.copy(
                ownProfile = profile,
                notice = if (kind == ImageKind.AVATAR) "Foto actualizada." else "Fondo actualizado.",
            )
        }
    }

    /**
     * Viewers return to the screen they were opened from, a profile opened from a conversation
     * returns to it, and every other screen goes to HOME. Only that last case cancels the message
     * subscription and refreshes chats.
     */
    fun back() {
        val current = state.value
        val videoViewerClosing = current.destination == Destination.VIDEO_VIEWER
        val photoViewerClosing = current.destination == Destination.PHOTO_VIEWER
        val returnToConversation = current.destination == Destination.USER_PROFILE &&
            current.profileReturnDestination == Destination.CONVERSATION
        // Closing a viewer or going back to a conversation keeps the live subscription, because
        // the screen returned to can be the open conversation.
        if (!returnToConversation && !videoViewerClosing && !photoViewerClosing) subscription?.cancel()
        update {
            // After leaving, profiles and viewers keep the current tab, conversations and hidden
            // chats go to Chats, HOME on search goes back to returnTab, and HOME on any other tab
            // falls back to FOR_YOU.
            val returnTab = when (it.destination) {
                Destination.USER_PROFILE -> it.tab
                Destination.CONVERSATION, Destination.HIDDEN_CHATS -> HomeTab.CHATS
                Destination.VIDEO_VIEWER -> it.tab
                Destination.PHOTO_VIEWER -> it.tab
                Destination.HOME -> if (it.tab == HomeTab.SEARCH) it.returnTab else HomeTab.FOR_YOU
                else -> HomeTab.FOR_YOU
            }
            // videoPosts and photoViewerUrl are cleared only when their own viewer closes.
            it.copy(
                destination = when {
                    returnToConversation -> Destination.CONVERSATION
                    videoViewerClosing -> it.videoReturnDestination
                    photoViewerClosing -> it.photoReturnDestination
                    else -> Destination.HOME
                },
                tab = returnTab,
                videoPosts = if (videoViewerClosing) emptyList() else it.videoPosts,
                photoViewerUrl = if (photoViewerClosing) null else it.photoViewerUrl,
            )
        }
        if (!returnToConversation && !videoViewerClosing && !photoViewerClosing) refreshChats()
    }

    /**
     * Applies one per-post transform to every post list, the video playlist and the open comment
     * post, so all copies of a post stay in step.
     */
    internal fun AppUiState.updatePostLists(transform: (FeedPost) -> FeedPost): AppUiState =
        copy(
            feedPosts = feedPosts.map(transform),
            ownPosts = ownPosts.map(transform),
            savedPosts = savedPosts.map(transform),
            selectedProfilePosts = selectedProfilePosts.map(transform),
            videoPosts = videoPosts.map(transform),
            commentPost = commentPost?.let(transform),
        )

    private suspend fun loadAuthenticated(session: AuthSession) {
        // Session and loading are set first, so observers see a loading state while the profile
        // and chats are fetched.
        update { it.copy(loading = true, session = session) }
        // Failures of myProfile or conversations abort sign-in and leave the loading view, unlike
        // the feed below.
        val (own, chats) = runCatching { backend.myProfile() to backend.conversations() }
            .onFailure { update { it.copy(loading = false, session = null) } }.getOrThrow()
        // A failing feed does not block sign-in; its error is kept in the state instead.
        val feedResult = runCatching { backend.feed() }
        // Example: if the feed throws, feedPosts becomes empty and feedIssue holds the message,
        // while sign-in still completes.
        val feed = feedResult.getOrDefault(emptyList())
        val feedError = feedResult.exceptionOrNull()
        // working is cleared here as well, because this runs inside launchBusy for sign-in and
        // registration.
        update {
            it.copy(
                loading = false,
                working = false,
                session = session,
                destination = Destination.HOME,
                tab = HomeTab.FOR_YOU,
                ownProfile = own,
                conversations = chats,
                feedPosts = feed,
                feedIssue = feedError?.message,
                notice = null,
            )
        }
    }

    /**
     * The previous subscription is cancelled first, so only one conversation's messages are
     * collected. A placeholder profile is built from the conversation's fields so profile data is
     * there before any full load.
     */
    private suspend fun openConversation(conversation: Conversation) {
        subscription?.cancel()
        update {
            it.copy(
                destination = Destination.CONVERSATION,
                selectedConversation = conversation,
                messages = emptyList(),
                selectedUserBlocked = false,
                selectedProfile = Profile(
                    id = conversation.otherUserId,
                    username = conversation.username,
                    displayName = conversation.displayName,
                    avatarUrl = conversation.avatarUrl,
                ),
            )
        }
        // If loading history, the block state or the read mark fails, the exception reaches the
        // caller's launchBusy and no subscription is started.
        val history = backend.messages(conversation.id)
        val blocked = backend.isBlocked(conversation.otherUserId)
        backend.markConversationRead(conversation.id)
        update { it.copy(messages = history, selectedUserBlocked = blocked) }
        refreshChats()
        // Live updates for the open conversation; cancelled when leaving it.
        subscription = viewModelScope.launch {
            // Each incoming message has its media resolved before display; an error in the flow
            // ends collection and shows a notice.
            backend.observeMessages(conversation.id).map { backend.resolveMessageMedia(it) }.catch { showError(it) }.collect { message ->
                update {
                    // A message whose id is already in the list is skipped, which covers messages
                    // already appended by the send methods.
                    if (it.messages.any { item -> item.id == message.id }) it
                    else it.copy(messages = it.messages + message)
                }
                // Messages from the other user mark the conversation read while it is open;
                // messages from the signed-in user only refresh the chat list.
                if (message.senderId != state.value.session?.userId) {
                    runCatching { backend.markConversationRead(conversation.id) }.onFailure { showError(it) }
                } else {
                    refreshChats()
                }
            }
        }
    }

    private fun refreshOwnProfile() = viewModelScope.launch {
        runCatching { backend.myProfile() }.onSuccess { profile ->
            update { it.copy(ownProfile = profile) }
        }.onFailure { showError(it) }
    }

    /**
     * Every action run through here gets the working flag and error-to-notice handling, and the
     * flag is cleared even when the action fails.
     */
    private fun launchBusy(action: suspend () -> Unit) = viewModelScope.launch {
        update { it.copy(working = true) }
        // runCatching catches any Throwable, including those from error and require, which is how
        // the validation messages in this class reach the notice.
        runCatching { action() }.onFailure { showError(it) }
        update { it.copy(working = false) }
    }

    /**
     * Falls back to a generic notice when the throwable has no message.
     */
    private fun showError(error: Throwable) = update {
        it.copy(notice = error.message ?: "No se pudo completar la operación.")
    }
    /**
     * A read-then-write on the current value. The callers in this class reach it from the main
     * thread or from viewModelScope, which runs on the main dispatcher.
     */
    internal fun update(transform: (AppUiState) -> AppUiState) {
        mutableState.value = transform(mutableState.value)
    }

    /**
     * A missing type falls back to application/octet-stream, and an unknown extension is stored as
     * an empty string. A null stream throws with a notice message.
     */
    private suspend fun readUpload(uri: Uri, resolver: ContentResolver): UploadPayload = withContext(Dispatchers.IO) {
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("No se pudo leer la imagen seleccionada.")
        UploadPayload(bytes, mimeType, MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty())
    }

    /**
     * Stops the live message collection together with the view model.
     */
    override fun onCleared() {
        subscription?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Publishing compares this value with the profile's ugcTermsVersion, and accepting the
         * terms writes it.
         */
        const val CURRENT_UGC_TERMS_VERSION = "v1"
        /**
         * The factory ignores modelClass and extras and always builds an AppViewModel over the
         * given backend; the unchecked cast holds only when this class is the one requested.
         */
        fun factory(backend: SolroVoBackend): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = AppViewModel(backend) as T
            }
    }
}
