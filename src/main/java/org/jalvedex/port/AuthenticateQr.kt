/*
 * Begins a QR-code login to Steam and sends each challenge URL to the session listener. It then
 * waits on SteamSession.approval for the result.
 */
package org.jalvedex.port

import `in`.dragonbra.javasteam.steam.authentication.AuthPollResult
import `in`.dragonbra.javasteam.steam.authentication.AuthSessionDetails
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import kotlinx.coroutines.future.await

internal suspend fun authenticateQr(
    steam: SteamClient,
    details: AuthSessionDetails,
    steamSession: SteamSession
): AuthPollResult {
    val qrSession = steam.authentication.beginAuthSessionViaQR(details, steamSession.scope).await()
    qrSession.setChallengeUrlChanged { changed ->
        if (changed != null) {
            steamSession.post { steamSession.listener.qr(changed.challengeUrl) }
        }
    }
    // Sent after the change handler is registered, so no URL change is missed between the two
    // steps.
    steamSession.post { steamSession.listener.qr(qrSession.challengeUrl) }
    return steamSession.approval(qrSession, true)
}
