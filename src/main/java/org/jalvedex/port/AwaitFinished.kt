/*
 * Suspends until the finish signal completes and returns true; a failed completion rethrows
 * instead.
 */
package org.jalvedex.port

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitFinished(finished: CompletableDeferred<Unit>): Boolean {
    finished.await()
    return true
}
