/*
 * Begins a credentials login to Steam in the session's scope, then passes the new auth session to
 * SteamSession.credentials and returns its poll result.
 */
package org.jalvedex.port

import `in`.dragonbra.javasteam.steam.authentication.AuthPollResult
import `in`.dragonbra.javasteam.steam.authentication.AuthSessionDetails
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import kotlinx.coroutines.future.await

internal suspend fun authenticateCredentials(
    steam: SteamClient,
    details: AuthSessionDetails,
    steamSession: SteamSession
): AuthPollResult {
    val credentialsSession = steam.authentication
        .beginAuthSessionViaCredentials(details, steamSession.scope)
        .await()
    // Cleared once the begin call has finished, so the password is not kept in the details after
    // that request.
    details.password = null
    return steamSession.credentials(credentialsSession)
}
