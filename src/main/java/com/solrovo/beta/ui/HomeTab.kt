/*
 * Declares four home tab constants, with ordinals following declaration order.
 */
package com.solrovo.beta.ui

enum class HomeTab {
    FOR_YOU,
    CHATS,
    SEARCH,
    PROFILE,
}
