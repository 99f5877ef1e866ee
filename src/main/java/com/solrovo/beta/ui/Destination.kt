/*
 * Declares seven fixed destination constants with no properties or behavior.
 */
package com.solrovo.beta.ui

enum class Destination {
    AUTH,
    HOME,
    HIDDEN_CHATS,
    USER_PROFILE,
    CONVERSATION,
    VIDEO_VIEWER,
    PHOTO_VIEWER,
}
