package org.jalvedex.port

import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback
import `in`.dragonbra.javasteam.types.AsyncJobMultiple

/**
 * Fetch package info for the given licenses, using each license's access token.
 */
internal inline suspend fun verifyOwnershipInfo(steamApps: SteamApps, packages: List<License>): AsyncJobMultiple.ResultSet<PICSProductInfoCallback> =
    steamApps.picsGetProductInfo(listOf(), packages.map { PICSRequest(it.packageID, it.accessToken) }).await()
