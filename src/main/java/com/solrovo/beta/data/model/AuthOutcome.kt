/*
 * Signup yields either a usable session or a pending email confirmation with no tokens.
 */
package com.solrovo.beta.data.model

/**
 * Result of a signup: a session at once, or none until the email is confirmed.
 */
sealed interface AuthOutcome {
    data class SignedIn(val session: AuthSession) : AuthOutcome
    data object ConfirmationRequired : AuthOutcome
}
