// Stand-in for the JavaSteam library's apps handler, answered by the stand-in licence server (SteamStandIn):
// package info for the account's packages, app tokens and ownership tickets only for apps they grant.
// No package grants app 2052410, so its ticket is always refused.
package `in`.dragonbra.javasteam.steam.handlers.steamapps

import `in`.dragonbra.javasteam.SteamStandIn
import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.types.AsyncJobMultiple
import `in`.dragonbra.javasteam.types.AsyncJobSingle
import `in`.dragonbra.javasteam.types.KeyValue
import java.util.EnumSet

class License(val packageID: Int, val ownerAccountID: Long, val licenseFlags: EnumSet<ELicenseFlags>, val accessToken: Long)

class PICSRequest(val id: Int, val accessToken: Long)

class PICSProductInfo(val id: Int, val keyValues: KeyValue)

class SteamApps internal constructor(private val client: SteamClient) {
    private fun granted(app: Int) = client.steamID != null && SteamStandIn.packages.values.any { app in it }

    /**
     * Every granted app gets the fixed token 1 and the package list is ignored in this stub;
     * JavaSteam asks Steam for both.
     */
    fun picsGetAccessTokens(apps: List<Int>, packages: List<Int>) =
        AsyncJobSingle(PICSTokensCallback(apps.filter(::granted).associateWith { 1L }))

    fun picsGetProductInfo(apps: List<PICSRequest>, packages: List<PICSRequest>): AsyncJobMultiple<PICSProductInfoCallback> {
        val known = packages.mapNotNull { request ->
            SteamStandIn.packages[request.id]?.takeIf { client.steamID != null }?.let { ids ->
                val appIds = KeyValue("appids", null, ids.mapIndexed { index, app -> KeyValue("$index", "$app") })
                request.id to PICSProductInfo(request.id, KeyValue("${request.id}", null, listOf(appIds)))
            }
        }.toMap()
        // App requests are ignored in this stub, so the apps map is always empty; JavaSteam
        // returns their info too.
        return AsyncJobMultiple(listOf(PICSProductInfoCallback(emptyMap(), known)))
    }

    fun getAppOwnershipTicket(app: Int) = AsyncJobSingle(
        if (granted(app)) AppOwnershipTicketCallback(EResult.OK, app, SteamStandIn.secret().toByteArray())
        else AppOwnershipTicketCallback(EResult.AccessDenied, app, ByteArray(0)),
    )
}
