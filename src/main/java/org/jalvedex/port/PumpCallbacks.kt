/*
 * Runs Steam callbacks until the scope is cancelled, waiting at most 200 ms between cancellation
 * checks.
 */
package org.jalvedex.port

import `in`.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pumpCallbacks(callbacks: CallbackManager) {
    while (isActive) {
        callbacks.runWaitCallbacks(200)
    }
}
