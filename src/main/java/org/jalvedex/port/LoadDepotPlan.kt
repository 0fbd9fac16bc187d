/*
 * Reads the access token for app 2052410, then its product info. It turns the public manifest
 * entry of depot 2052411 into a DepotPlan built from the gid, download and size values.
 */
package org.jalvedex.port

import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps

internal suspend fun loadDepotPlan(apps: SteamApps): SteamSession.DepotPlan {
    val access = apps.picsGetAccessTokens(listOf(2052410), emptyList()).await()
    val products = apps.picsGetProductInfo(
        listOf(PICSRequest(2052410, access.appTokens[2052410] ?: 0L)),
        emptyList()
    ).await()
    val application = products.results.firstNotNullOfOrNull { it.apps[2052410] }
        ?: error("Steam game information is unavailable")
    val manifest = application.keyValues["depots"]["2052411"]["manifests"]["public"]
    return SteamSession.DepotPlan(
        manifest["gid"].asUnsignedLong().toLong(),
        manifest["download"].asLong(),
        manifest["size"].asLong()
    )
}
