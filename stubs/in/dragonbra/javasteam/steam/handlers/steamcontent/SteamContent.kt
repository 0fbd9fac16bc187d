// Stand-in for the JavaSteam library's content handler. The stand-in licence server grants no depot of app
// 2052410, so the manifest request code is always 0 (not available).
package `in`.dragonbra.javasteam.steam.handlers.steamcontent

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class SteamContent internal constructor() {
    fun getManifestRequestCode(
        depotId: Int,
        appId: Int,
        manifestId: Long,
        branch: String,
        branchPasswordHash: String?,
        scope: CoroutineScope,
    ): Deferred<Long> = CompletableDeferred(0L)
}
