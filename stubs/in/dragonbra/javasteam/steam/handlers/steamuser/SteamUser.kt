// Stand-in for the JavaSteam library's user handler: logs on with a refresh token that the stand-in server
// (SteamStandIn) issued, then sends the account's licence list.
package `in`.dragonbra.javasteam.steam.handlers.steamuser

import `in`.dragonbra.javasteam.SteamStandIn
import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.EOSType
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.types.SteamID
import java.util.EnumSet

/**
 * loginID, shouldRememberPassword, clientOSType and machineName are accepted but dropped, whereas
 * JavaSteam's LogOnDetails keeps them.
 */
class LogOnDetails(
    val username: String? = null,
    loginID: Int? = null,
    shouldRememberPassword: Boolean = false,
    val accessToken: String? = null,
    clientOSType: EOSType? = null,
    machineName: String? = null,
)

class SteamUser internal constructor(private val client: SteamClient) {
    fun logOn(details: LogOnDetails) {
        // Posts its replies at once instead of sending a log-on message to a server as JavaSteam
        // does.
        val account = SteamStandIn.signedIn(details.accessToken)?.takeIf { it.name == details.username && client.isConnected }
        if (account == null) {
            client.post(LoggedOnCallback(EResult.AccessDenied))
            return
        }
        client.steamID = SteamID(account.id)
        client.post(LoggedOnCallback(EResult.OK))
        val licenses = SteamStandIn.packages.keys.map { License(it, account.id, EnumSet.noneOf(ELicenseFlags::class.java), 0L) }
        client.post(LicenseListCallback(EResult.OK, licenses))
    }
}
