// Stand-in for the JavaSteam library's apps replies.
package `in`.dragonbra.javasteam.steam.handlers.steamapps.callback

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo

/**
 * Built from plain values here; JavaSteam builds these replies from Steam's messages.
 */
class LicenseListCallback(val result: EResult, val licenseList: List<License>)

class PICSProductInfoCallback(val apps: Map<Int, PICSProductInfo>, val packages: Map<Int, PICSProductInfo>)

class AppOwnershipTicketCallback(val result: EResult, val appID: Int, val ticket: ByteArray)

class PICSTokensCallback(val appTokens: Map<Int, Long>)
