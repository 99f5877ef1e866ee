/*
 * Holds a profile's four counters, each defaulting to zero.
 */
package com.solrovo.beta.data.model

data class ProfileStats(
    val followers: Long = 0,
    val following: Long = 0,
    val likes: Long = 0,
    val posts: Long = 0,
)
