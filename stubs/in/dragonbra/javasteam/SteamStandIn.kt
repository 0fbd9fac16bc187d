// Stand-in for the Steam servers behind the JavaSteam library stand-in: accounts, sign-in sessions and licences.
// Nothing here opens a network connection. The accounts come from the file that the system property
// "javasteam.accounts" names, one account a line:  name password [guard]...
// where a guard is EmailCode=code@domain, DeviceCode=code or DeviceConfirmation (none: no confirmation).
// A test or try approves a QR code or a device confirmation with approve(name), replaces the QR challenges with
// renewQr() and drops every link with drop(). The licence server grants each account package 0 (app 7) only:
// it always refuses app 2052410.
package `in`.dragonbra.javasteam

import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType
import `in`.dragonbra.javasteam.steam.authentication.AuthSession
import `in`.dragonbra.javasteam.steam.authentication.QrAuthSession
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.io.File
import java.security.SecureRandom

object SteamStandIn {
    class Account(val id: Long, val name: String, val password: String, val guards: Map<EAuthSessionGuardType, String>)

    /** Package id to the app ids it grants. */
    val packages = mapOf(0 to listOf(7))
    private val random = SecureRandom()
    private val waiting = mutableListOf<AuthSession>()
    private val tokens = HashMap<String, Account>()
    internal val clients = mutableListOf<SteamClient>()

    fun account(name: String?): Account? {
        val accountsFile = File(System.getProperty("javasteam.accounts") ?: return null)
        return accountsFile.readLines().mapIndexedNotNull { line, text ->
            val words = text.trim().split(Regex("\\s+"))
            if (words.size < 2 || words[0] != name) return@mapIndexedNotNull null
            Account(line + 1L, words[0], words[1], words.drop(2).associate {
                EAuthSessionGuardType.valueOf("k_EAuthSessionGuardType_" + it.substringBefore('=')) to it.substringAfter('=', "")
            })
        }.firstOrNull()
    }

    fun secret(): String = ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    @Synchronized fun wait(session: AuthSession) { waiting += session }

    @Synchronized fun token(account: Account): String = secret().also { tokens[it] = account }

    @Synchronized fun signedIn(token: String?): Account? = tokens[token]

    /** Approves the waiting QR sessions, or the device confirmations of this account. */
    @Synchronized fun approve(name: String): Boolean {
        val account = account(name) ?: return false
        val approved = waiting.filter { it is QrAuthSession || it.account?.name == name }
        approved.forEach { it.approve(account) }
        waiting -= approved
        return approved.isNotEmpty()
    }

    @Synchronized fun renewQr() = waiting.filterIsInstance<QrAuthSession>().forEach { it.renew() }

    fun drop() = synchronized(clients) { clients.toList() }.forEach { it.disconnect() }
}
