/*
 * Exception carrying a readable message, thrown by the HTTP client for failed replies.
 */
package com.solrovo.beta.data.supabase

class SupabaseException(message: String) : Exception(message)
