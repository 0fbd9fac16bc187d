// Stand-in for the JavaSteam library's authentication: sessions are checked by the stand-in server (SteamStandIn).
package `in`.dragonbra.javasteam.steam.authentication

import `in`.dragonbra.javasteam.SteamStandIn
import `in`.dragonbra.javasteam.enums.EOSType
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_AllowedConfirmation
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope

class AuthSessionDetails {
    var username: String? = null
    var password: String? = null
    var deviceFriendlyName: String? = null
    var clientOSType: EOSType? = null
    var persistentSession = false
}

class AuthPollResult(val accountName: String, val refreshToken: String)

class AuthenticationException(message: String, val result: EResult) : Exception(message)

fun interface IChallengeUrlChanged {
    fun onChanged(qrAuthSession: QrAuthSession?)
}

open class AuthSession internal constructor(@Volatile internal var account: SteamStandIn.Account?) {
    /**
     * Fixed at one second in this stub; JavaSteam takes the interval from Steam's reply.
     */
    val pollingInterval = 1f
    @Volatile private var approved = false

    internal fun approve(by: SteamStandIn.Account) {
        account = by
        approved = true
    }

    fun pollAuthSessionStatus(scope: CoroutineScope): CompletableFuture<AuthPollResult?> = CompletableFuture.completedFuture(
        account?.takeIf { approved }?.let { AuthPollResult(it.name, SteamStandIn.token(it)) },
    )
}

class QrAuthSession internal constructor() : AuthSession(null) {
    @Volatile var challengeUrl = url()
        private set
    private var changed: IChallengeUrlChanged? = null

    fun setChallengeUrlChanged(listener: IChallengeUrlChanged?) {
        changed = listener
    }

    internal fun renew() {
        challengeUrl = url()
        changed?.onChanged(this)
    }

    private fun url() = "https://s.team/q/1/" + SteamStandIn.secret()
}

class CredentialsAuthSession internal constructor(account: SteamStandIn.Account) : AuthSession(account) {
    val allowedConfirmations = account.guards.ifEmpty { mapOf(EAuthSessionGuardType.k_EAuthSessionGuardType_None to "") }
        .map { (type, code) -> CAuthentication_AllowedConfirmation(type, code.substringAfter('@', "")) }

    init {
        if (account.guards.isEmpty()) approve(account)
        if (EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation in account.guards) SteamStandIn.wait(this)
    }

    fun sendSteamGuardCode(code: String, type: EAuthSessionGuardType, scope: CoroutineScope): CompletableFuture<Unit> {
        val account = requireNotNull(account)
        // The code is checked here against the accounts file, ignoring case and anything after
        // '@'; JavaSteam sends it to Steam to check.
        if (account.guards[type]?.substringBefore('@')?.equals(code, ignoreCase = true) != true) {
            val result = if (type == EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode) EResult.InvalidLoginAuthCode
            else EResult.TwoFactorCodeMismatch
            return CompletableFuture.failedFuture(AuthenticationException(result.name, result))
        }
        approve(account)
        return CompletableFuture.completedFuture(Unit)
    }
}

class SteamAuthentication internal constructor() {
    fun beginAuthSessionViaQR(details: AuthSessionDetails, scope: CoroutineScope): CompletableFuture<QrAuthSession> =
        CompletableFuture.completedFuture(QrAuthSession().also(SteamStandIn::wait))

    fun beginAuthSessionViaCredentials(details: AuthSessionDetails, scope: CoroutineScope): CompletableFuture<CredentialsAuthSession> {
        val account = SteamStandIn.account(details.username)
        if (account == null || account.password != details.password) {
            return CompletableFuture.failedFuture(AuthenticationException("InvalidPassword", EResult.InvalidPassword))
        }
        return CompletableFuture.completedFuture(CredentialsAuthSession(account))
    }
}
