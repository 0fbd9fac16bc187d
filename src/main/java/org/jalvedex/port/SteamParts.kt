/*
 * Groups top-level Steam helpers into objects with single entry points: sign-in, callback pumping,
 * PICS metadata and ownership-ticket fetches, depot code and download completion, plus licence,
 * language and platform filters. Most members only forward their arguments to functions of the
 * same package.
 */
package org.jalvedex.port

import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.steam.authentication.AuthSessionDetails
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

internal object SteamSignIn {
    suspend fun qr(steam: SteamClient, details: AuthSessionDetails, session: SteamSession) =
        authenticateQr(steam, details, session)

    suspend fun credentials(steam: SteamClient, details: AuthSessionDetails, session: SteamSession) =
        authenticateCredentials(steam, details, session)
}

internal object SteamVm {
    fun decodeVzip(input: ByteArray, inputOffset: Int, output: ByteArray) = VzipDecoder(input, inputOffset, output)

    /**
     * coroutineScope gives pumpCallbacks a scope and returns only after any children launched in
     * it finish.
     */
    suspend fun pump(callbacks: CallbackManager) = coroutineScope { pumpCallbacks(callbacks) }

    /**
     * Both fetchInfo overloads take a List and erase to the same JVM signature, so each needs its
     * own JvmName.
     */
    @JvmName("fetchPackageInfo")
    suspend fun fetchInfo(apps: SteamApps, packages: List<License>) = verifyOwnershipInfo(apps, packages)

    /**
     * Access tokens must come first; an app with no returned token is requested with 0.
     */
    @JvmName("fetchAppInfo")
    suspend fun fetchInfo(apps: SteamApps, ids: List<Int>) = apps.picsGetAccessTokens(ids, emptyList()).await().let { access ->
        apps.picsGetProductInfo(ids.map { PICSRequest(it, access.appTokens[it] ?: 0L) }, emptyList()).await()
    }

    suspend fun fetchTicket(apps: SteamApps) = verifyOwnershipTicket(apps)

    /**
     * The qualified name reaches the top-level function; an unqualified call would resolve to this
     * member and recurse.
     */
    suspend fun requestCode(content: SteamContent, session: SteamSession) = org.jalvedex.port.requestCode(content, session)

    suspend fun awaitFinished(finished: CompletableDeferred<Unit>) = org.jalvedex.port.awaitFinished(finished)

    fun downloadListener(activity: AtomicLong, finished: CompletableDeferred<Unit>, session: SteamSession) =
        SteamSessionDownloadListener(activity, finished, session)
}

internal object SteamOwnership {
    /**
     * Any one of these flags withdraws a licence, e.g. a Borrowed licence fails even when owner
     * equals account.
     */
    private val refused = EnumSet.of(
        ELicenseFlags.Expired, ELicenseFlags.Pending, ELicenseFlags.CancelledByUser, ELicenseFlags.CancelledByAdmin,
        ELicenseFlags.Borrowed, ELicenseFlags.RefundRequested,
    )

    /** A licence counts only when this account owns it and none of its flags withdraws it. */
    fun accessible(owner: Long, account: Long, flags: EnumSet<ELicenseFlags>) = owner == account && flags.none(refused::contains)
}

/**
 * The match is case-sensitive: null, "" and "english" pass, while "English" or "german" are
 * rejected.
 */
internal object LanguageFilter {
    /** Depots without a language, and English ones, as the depot downloader's default language. */
    fun accepted(language: String?) = language.isNullOrEmpty() || language == "english"
}

internal object PlatformFilter {
    const val STEAM_OS = "steamos"
}
