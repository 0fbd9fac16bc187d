/*
 * Fetches the request code for the session's supported manifest of depot 2052411 in app 2052410,
 * on the public branch, with no branch password.
 */
package org.jalvedex.port

import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent

internal suspend fun requestCode(content: SteamContent, session: SteamSession): Long =
    content.getManifestRequestCode(
        2052411,
        2052410,
        session.supportedManifest,
        "public",
        null,
        session.scope
    ).await()
