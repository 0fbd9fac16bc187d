package org.jalvedex.port

import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback

/**
 * Request the app ownership ticket for app 2052410.
 */
internal inline suspend fun verifyOwnershipTicket(steamApps: SteamApps): AppOwnershipTicketCallback =
    steamApps.getAppOwnershipTicket(2052410).await()
