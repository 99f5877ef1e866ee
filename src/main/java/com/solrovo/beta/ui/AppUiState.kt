/*
 * Holds the app's whole screen state as one immutable value: the current destination and home tab,
 * the session and profiles, the feed and post lists, video and photo viewer settings, comments,
 * search results, conversations and messages, plus progress flags and a notice text. Every field
 * is a val, so a change means building a new instance, for example with copy.
 */
package com.solrovo.beta.ui

import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.ChatMessage
import com.solrovo.beta.data.model.Conversation
import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.PostComment
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.ProfileStats

/**
 * Every field has a default, so AppUiState() describes a first launch: loading is true,
 * destination is AUTH, every list is empty, videoIndex and composerClearToken are 0, the three
 * return destinations point to HOME, HOME and CONVERSATION, and both tab fields start at FOR_YOU.
 */
data class AppUiState(
    val loading: Boolean = true,
    val working: Boolean = false,
    val session: AuthSession? = null,
    val destination: Destination = Destination.AUTH,
    val profileReturnDestination: Destination = Destination.HOME,
    val tab: HomeTab = HomeTab.FOR_YOU,
    val followingFeedOnly: Boolean = false,
    val returnTab: HomeTab = HomeTab.FOR_YOU,
    val ownProfile: Profile? = null,
    val feedPosts: List<FeedPost> = emptyList(),
    val ownProfileStats: ProfileStats = ProfileStats(),
    val ownPosts: List<FeedPost> = emptyList(),
    val savedPosts: List<FeedPost> = emptyList(),
    val selectedProfileStats: ProfileStats = ProfileStats(),
    val selectedProfilePosts: List<FeedPost> = emptyList(),
    val videoPosts: List<FeedPost> = emptyList(),
    val videoIndex: Int = 0,
    val videoReturnDestination: Destination = Destination.HOME,
    val photoViewerUrl: String? = null,
    val photoViewerTitle: String = "Foto del chat",
    val photoReturnDestination: Destination = Destination.CONVERSATION,
    val commentPost: FeedPost? = null,
    val postComments: List<PostComment> = emptyList(),
    val commentsLoading: Boolean = false,
    val feedIssue: String? = null,
    val composerClearToken: Int = 0,
    val searchResults: List<Profile> = emptyList(),
    val selectedProfile: Profile? = null,
    val conversations: List<Conversation> = emptyList(),
    val hiddenConversations: List<Conversation> = emptyList(),
    val selectedConversation: Conversation? = null,
    val messages: List<ChatMessage> = emptyList(),
    val selectedUserBlocked: Boolean = false,
    val selectedUserFollowing: Boolean = false,
    val notice: String? = null
)
