/*
 * Runs one Steam session from connection through sign-in, ownership checks and a pinned depot
 * download, and reports each stage to a Listener on the main thread. login or loginQr connects,
 * signs in through SteamSignIn, then hands the result to verifyOwnership. verifyOwnership logs on,
 * filters licenses, finds the target app in a licensed package, confirms an app ticket and finally
 * estimates sizes. Callbacks pumped from the CallbackManager complete the three
 * CompletableDeferred fields, and each keeps its first outcome. download needs the verified flag
 * and the client left by a successful sign-in, and close tears all of this down and ends the
 * scope.
 */
package org.jalvedex.port

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import `in`.dragonbra.javasteam.depotdownloader.DepotDownloader
import `in`.dragonbra.javasteam.depotdownloader.data.AppItem
import `in`.dragonbra.javasteam.enums.EOSType
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.networking.steam3.ProtocolTypes
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType
import `in`.dragonbra.javasteam.steam.authentication.AuthPollResult
import `in`.dragonbra.javasteam.steam.authentication.AuthSession
import `in`.dragonbra.javasteam.steam.authentication.AuthSessionDetails
import `in`.dragonbra.javasteam.steam.authentication.AuthenticationException
import `in`.dragonbra.javasteam.steam.authentication.CredentialsAuthSession
import `in`.dragonbra.javasteam.steam.cdn.DepotChunk
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails
import `in`.dragonbra.javasteam.steam.handlers.steamuser.SteamUser
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration
import java.io.Closeable
import java.io.File
import java.security.SecureRandom
import java.security.Security
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * supportedManifest is the manifest id that download pins and that querySize compares against
 * before it posts an estimate.
 */
class SteamSession(
    internal val listener: Listener,
    internal val supportedManifest: Long,
    internal val supportedInstallBytes: Long,
) : Closeable {
    /**
     * Every call this class makes goes through post, so it arrives on the main looper and only
     * while the scope is still active.
     */
    interface Listener {
        fun status(stage: String)
        fun qr(challenge: String)
        fun mobileApproval()
        /**
         * The UI completes answer with the typed code, and credentials suspends on that future
         * until it does.
         */
        fun guard(email: String?, incorrect: Boolean, answer: CompletableFuture<String>)
        fun owned(steamId: String)
        fun estimate(downloadBytes: Long, installedBytes: Long)
        fun progress(fraction: Float, compressedBytes: Long, installedBytes: Long)
        fun downloaded()
        fun failed(message: String)
    }

    /**
     * SupervisorJob keeps a failing launch from cancelling its siblings, such as the callback
     * pump. close cancels the scope, and post then drops any queued callbacks.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var client: SteamClient? = null
    @Volatile private var downloader: DepotDownloader? = null
    /**
     * Holds the latest pending guard-code prompt so close can cancel a prompt that is still
     * waiting for input.
     */
    private var guard: CompletableFuture<String>? = null
    /**
     * Set only once every ownership check passes, and later handed to DepotDownloader.
     */
    private var licenses: List<License> = emptyList()
    /**
     * Becomes true only after the ticket check and is cleared by close; connected() reads it from
     * other threads.
     */
    @Volatile private var verified = false
    private val connected = CompletableDeferred<Unit>()
    private val loggedOn = CompletableDeferred<LoggedOnCallback>()
    private val licenseList = CompletableDeferred<LicenseListCallback>()

    /**
     * isActive is checked when the runnable runs, not when it is posted, so work queued before
     * close is discarded.
     */
    internal fun post(value: () -> Unit) {
        main.post { if (scope.isActive) value() }
    }

    /**
     * kotlinx TimeoutCancellationException is a CancellationException, so any withTimeout expiry
     * is reported as the interrupted code rather than a message. Other errors use their message,
     * or their class name if the message is null.
     */
    private fun report(error: Exception) {
        if (!scope.isActive) return
        post {
            listener.failed(
                if (error is CancellationException) "STEAM_REQUEST_INTERRUPTED"
                else error.message ?: error.javaClass.simpleName,
            )
        }
    }

    /**
     * The password array is wiped right after it is copied into options, and again on any failure,
     * so no path leaves it filled.
     */
    fun login(username: String, password: CharArray) {
        scope.launch {
            try {
                val steam = connectToSteam()
                val options = AuthSessionDetails().apply {
                    this.username = username.trim()
                    this.password = String(password)
                    deviceFriendlyName = DEVICE_NAME
                    clientOSType = EOSType.AndroidUnknown
                    persistentSession = false
                }
                password.fill('\u0000')
                post { listener.status("authenticating") }
                val result = try {
                    // The timeout spans the whole sign-in, including the time the user spends
                    // typing a guard code or approving on a phone.
                    withTimeout(AUTH_TIMEOUT) { SteamSignIn.credentials(steam, options, this@SteamSession) }
                } finally {
                    // Runs even when sign-in throws or times out, so the password string does not
                    // stay in options.
                    options.password = null
                }
                verifyOwnership(steam, result)
            } catch (error: Exception) {
                password.fill('\u0000')
                report(error)
            }
        }
    }

    /**
     * Subscriptions are registered before connect() so the ConnectedCallback cannot fire before
     * anyone listens. client is stored early so close can disconnect a connection that is still
     * being made.
     */
    private suspend fun connectToSteam(): SteamClient {
        // Replace any platform "BC" provider with the full BouncyCastle implementation.
        Security.removeProvider("BC")
        Security.addProvider(BouncyCastleProvider())
        // This is a static hook on DepotChunk, so it applies to every chunk decoded in the
        // process.
        DepotChunk.vzipDecoder = SteamVm::decodeVzip
        val steam = SteamClient(SteamConfiguration.create {
            it.withProtocolTypes(ProtocolTypes.WEB_SOCKET)
            it.withConnectionFactory { _, _ -> AndroidSteamConnection() }
        })
        client = steam
        val manager = CallbackManager(steam)
        manager.subscribe(ConnectedCallback::class.java) { connected.complete(Unit) }
        manager.subscribe(LoggedOnCallback::class.java) { loggedOn.complete(it) }
        manager.subscribe(LicenseListCallback::class.java) { licenseList.complete(it) }
        // completeExceptionally has no effect on a deferred that is already complete. A disconnect
        // after logon only fails the steps still pending, yet it always posts a failure to the
        // listener.
        manager.subscribe(DisconnectedCallback::class.java) {
            val error = IllegalStateException("STEAM_DISCONNECTED")
            connected.completeExceptionally(error)
            loggedOn.completeExceptionally(error)
            licenseList.completeExceptionally(error)
            post { listener.failed("STEAM_DISCONNECTED") }
        }
        // The pump runs in the session scope, so scope.cancel in close stops callback delivery.
        scope.launch { SteamVm.pump(manager) }
        post { listener.status("connecting") }
        steam.connect()
        withTimeout(CONNECT_TIMEOUT) { connected.await() }
        return steam
    }

    private suspend fun verifyOwnership(steam: SteamClient, result: AuthPollResult) {
        val user = requireNotNull(steam.getHandler(SteamUser::class.java))
        // The refresh token from sign-in serves as the access token, and a random loginID is sent
        // on each logon.
        user.logOn(
            LogOnDetails(
                username = result.accountName,
                loginID = SecureRandom().nextInt(),
                shouldRememberPassword = false,
                accessToken = result.refreshToken,
                clientOSType = EOSType.AndroidUnknown,
                machineName = DEVICE_NAME,
            ),
        )
        val account = withTimeout(REQUEST_TIMEOUT) { loggedOn.await() }
        // error() throws IllegalStateException, and its message becomes the text the listener
        // receives.
        if (account.result != EResult.OK) error("Steam logon: ${account.result}")

        post { listener.status("ownership") }
        val owned = withTimeout(REQUEST_TIMEOUT) { licenseList.await() }
        if (owned.result != EResult.OK) error("Steam licenses: ${owned.result}")
        val steamId = requireNotNull(steam.steamID)
        val usable = owned.licenseList.filter {
            SteamOwnership.accessible(it.ownerAccountID, steamId.accountID, it.licenseFlags)
        }
        if (usable.isEmpty()) error("No valid game license found")

        val apps = requireNotNull(steam.getHandler(SteamApps::class.java))
        // Packages are fetched in groups of 100, and any() stops at the first group that holds the
        // target app. For example, 250 licenses give groups of 100, 100 and 50, and a match in the
        // first group skips the other two requests.
        usable.chunked(100).any { chunk ->
            val products = withTimeout(REQUEST_TIMEOUT) { SteamVm.fetchInfo(apps, chunk) }
            products.results.any { result ->
                result.packages.values.any { pack ->
                    pack.keyValues["appids"].children.any { it.asInteger() == TARGET_APP }
                }
            }
        }.let { if (!it) error("This Steam account does not have access to $TARGET_TITLE") }

        val ticket = withTimeout(REQUEST_TIMEOUT) { SteamVm.fetchTicket(apps) }
        // All three conditions must hold: an OK result, the target app id and a non-empty ticket.
        if (ticket.result != EResult.OK || ticket.appID != TARGET_APP || ticket.ticket.isEmpty()) {
            error("Steam ownership confirmation failed: ${ticket.result}")
        }
        // licenses and verified are set only here, after every check, so a failure earlier leaves
        // the session unverified.
        licenses = usable
        verified = true
        // The SteamID is formatted as an unsigned 64-bit decimal string.
        post { listener.owned(requireNotNull(steam.steamID).convertToUInt64().toULong().toString()) }
        // querySize swallows its own errors, so a failed estimate never undoes the verification
        // above.
        querySize(steam, apps)
    }

    fun loginQr() {
        scope.launch {
            try {
                val steam = connectToSteam()
                val options = AuthSessionDetails().apply {
                    deviceFriendlyName = DEVICE_NAME
                    clientOSType = EOSType.AndroidUnknown
                    persistentSession = false
                }
                // Unlike login, "authenticating" is posted only after the QR flow returns, because
                // the listener is busy with the QR challenge until then.
                val result = withTimeout(AUTH_TIMEOUT) { SteamSignIn.qr(steam, options, this@SteamSession) }
                post { listener.status("authenticating") }
                verifyOwnership(steam, result)
            } catch (error: Exception) {
                report(error)
            }
        }
    }

    /**
     * Polls until the server returns a non-null result. The loop ends only on a result, an
     * exception or cancellation, such as the caller's AUTH_TIMEOUT. waitFirst adds one interval
     * before the first poll.
     */
    @Throws(AuthenticationException::class)
    internal suspend fun approval(session: AuthSession, waitFirst: Boolean): AuthPollResult {
        if (waitFirst) delay(AuthTiming.pollMillis(session.pollingInterval))
        while (true) {
            session.pollAuthSessionStatus(scope).await()?.let { return it }
            delay(AuthTiming.pollMillis(session.pollingInterval))
        }
    }

    @Throws(AuthenticationException::class)
    internal suspend fun credentials(session: CredentialsAuthSession): AuthPollResult {
        // The choice follows this list, not the server's order. If the server allows EmailCode and
        // DeviceConfirmation, DeviceConfirmation wins because it comes first here.
        val preferred = listOf(
            EAuthSessionGuardType.k_EAuthSessionGuardType_None,
            EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation,
            EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode,
            EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode,
        )
        val method = preferred.firstNotNullOfOrNull { kind ->
            session.allowedConfirmations.firstOrNull { it.confirmationType == kind }
        } ?: error("No supported Steam confirmation method")
        if (method.confirmationType == EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation) {
            post { listener.mobileApproval() }
            return approval(session, true)
        }
        if (method.confirmationType == EAuthSessionGuardType.k_EAuthSessionGuardType_None) {
            return approval(session, false)
        }

        // A wrong code re-prompts with incorrect set to true. Any other AuthenticationException,
        // or a cancelled prompt, ends sign-in.
        var incorrect = false
        while (true) {
            val code = requestGuard(
                if (method.confirmationType == EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode) {
                    method.associatedMessage
                } else {
                    null
                },
                incorrect,
            ).await()
            try {
                session.sendSteamGuardCode(code, method.confirmationType, scope).await()
                break
            } catch (error: AuthenticationException) {
                if (error.result != EResult.InvalidLoginAuthCode &&
                    error.result != EResult.TwoFactorCodeMismatch
                ) throw error
                incorrect = true
            }
        }
        return approval(session, false)
    }

    /**
     * Each call replaces guard, so close only reaches the newest prompt.
     */
    private fun requestGuard(email: String?, incorrect: Boolean): CompletableFuture<String> {
        val answer = CompletableFuture<String>()
        guard = answer
        post { listener.guard(email, incorrect, answer) }
        return answer
    }

    /**
     * manifest is the platform depot's public gid, network is that manifest's size, and installed
     * is the summed size of the other selected depots.
     */
    internal data class DepotPlan(
        val manifest: Long,
        val network: Long,
        val installed: Long,
    )

    private suspend fun depotPlan(apps: SteamApps): DepotPlan =
        withTimeout(REQUEST_TIMEOUT) {
            val products = SteamVm.fetchInfo(apps, listOf(TARGET_APP))
            val app = products.results.flatMap { it.apps.values }.first { it.id == TARGET_APP }
            /**
             * Builds a map from depot id to its platform string, taken from packages whose
             * extended section has a depotplatformlist. The platform depot itself is left out of
             * the map.
             */
            val platforms = products.results.flatMap { it.packages.values }.mapNotNull { pack ->
                val config = pack.keyValues["extended"]["depotplatformlist"]
                if (config.name == null) null else pack.keyValues["depotids"].children
                    .mapNotNull { it.asInteger().takeIf { depot -> depot != PLATFORM_DEPOT } }
                    .map { depot -> depot to config["$depot"].value.orEmpty() }
            }.flatten().toMap()
            val depot = app.keyValues["depots"][PLATFORM_DEPOT.toString()]
            val ids = app.keyValues["depots"].children.mapNotNull { key ->
                if (key.name == PLATFORM_DEPOT.toString()) return@mapNotNull null
                val id = key.name?.toIntOrNull() ?: return@mapNotNull null
                if (!LanguageFilter.accepted(key["config"]["language"].value)) return@mapNotNull null
                // A depot missing from the platform map is never selected. An empty platform
                // string accepts the depot, and any other value must equal STEAM_OS.
                val allowed = platforms[id] ?: return@mapNotNull null
                if (allowed.isNotEmpty() && allowed != PlatformFilter.STEAM_OS) return@mapNotNull null
                id
            }
            val size = ids.sumOf { id ->
                val selected = app.keyValues["depots"][id.toString()]["manifests"]["public"]
                val legacy = selected["download"]
                // The download field wins when present, otherwise size is used, and a missing
                // value counts as 0.
                if (legacy.value != null) legacy.asLong(0L) else selected["size"].asLong(0L)
            }
            /**
             * first() and requireNotNull throw if the app or gid is missing; querySize catches
             * both.
             */
            val manifest = requireNotNull(depot["manifests"]["public"]["gid"].value)
            return@withTimeout DepotPlan(manifest.toLong(), depot["manifests"]["public"]["size"].asLong(0L), size)
        }

    private suspend fun querySize(steam: SteamClient, apps: SteamApps) {
        // The size estimate is optional; failures are ignored.
        try {
            val plan = depotPlan(apps)
            // The estimate is posted only when the public manifest equals the pinned one, so sizes
            // for another build are never shown.
            if (plan.manifest == supportedManifest) {
                post { listener.estimate(plan.network, plan.installed) }
            }
        } catch (_: Exception) {
        }
    }

    fun connected(): Boolean = verified && client?.isConnected == true

    fun download(destination: File) {
        scope.launch {
            try {
                // connected() covers both a finished verification and a live socket.
                if (!connected()) error("Sign in to Steam again to download")
                val content = requireNotNull(client?.getHandler(SteamContent::class.java))
                val code = withTimeout(REQUEST_TIMEOUT) {
                    SteamVm.requestCode(content, this@SteamSession)
                }
                // A code of 0 means the pinned manifest cannot be fetched, so download stops
                // before any downloader is created.
                if (code == 0L) error("PINNED_MANIFEST_UNAVAILABLE")
                val finished = CompletableDeferred<Unit>()
                // The download listener receives this timestamp and the finished deferred; the
                // stall check below measures time since the last recorded activity.
                val activity = AtomicLong(SystemClock.elapsedRealtime())
                // The thread count is half the cores clamped to 2..4: 8 cores give 4, 6 give 3 and
                // 2 give 2. Passing the scope's Job ties the downloader to scope cancellation.
                val active = DepotDownloader(
                    requireNotNull(client),
                    licenses,
                    false,
                    false,
                    8,
                    minOf(4, maxOf(2, Runtime.getRuntime().availableProcessors() / 2)),
                    true,
                    scope.coroutineContext[Job],
                    false,
                    true,
                )
                downloader = active
                active.addListener(SteamVm.downloadListener(activity, finished, this@SteamSession))
                // The item limits the download to the platform depot at supportedManifest.
                active.add(
                    AppItem(
                        TARGET_APP,
                        false,
                        destination.absolutePath,
                        "public",
                        null,
                        false,
                        "windows",
                        false,
                        "64",
                        true,
                        null,
                        false,
                        listOf(PLATFORM_DEPOT),
                        listOf(supportedManifest),
                        true,
                    ),
                )
                active.finishAdding()
                active.startDownloading()
                // Wait for completion, giving up once no progress has been seen for the stall timeout.
                while (withTimeoutOrNull(DOWNLOAD_POLL_TIMEOUT) { SteamVm.awaitFinished(finished) } != true) {
                    if (SystemClock.elapsedRealtime() - activity.get() >= DOWNLOAD_STALL_TIMEOUT) {
                        error("Download stopped responding. Sign in again to resume the saved files.")
                    }
                }
                active.close()
                downloader = null
                post { listener.downloaded() }
            } catch (error: Exception) {
                // Closes a downloader that may still be running when an error or stall ends the
                // wait.
                downloader?.close()
                downloader = null
                report(error)
            }
        }
    }

    /**
     * verified is cleared first so connected() turns false at once. Scope cancellation comes last,
     * after the downloader and client are shut, and it also discards callbacks still queued on the
     * main looper.
     */
    override fun close() {
        verified = false
        guard?.cancel(true)
        guard = null
        downloader?.close()
        downloader = null
        client?.disconnect()
        client = null
        scope.cancel()
    }

    private companion object {
        const val DEVICE_NAME = "Jalvedex Unofficial Android Port"
        const val TARGET_TITLE = "WITCH ON THE HOLY NIGHT"
        /**
         * All durations are in milliseconds: five minutes for sign-in and stall, one minute for
         * connect and each request, 15 s per download wait.
         */
        const val AUTH_TIMEOUT = 300_000L
        const val CONNECT_TIMEOUT = 60_000L
        const val REQUEST_TIMEOUT = 60_000L
        const val DOWNLOAD_POLL_TIMEOUT = 15_000L
        const val DOWNLOAD_STALL_TIMEOUT = 300_000L
        const val TARGET_APP = 2_052_410
        const val PLATFORM_DEPOT = 2_052_411
    }
}
