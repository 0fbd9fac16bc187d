// Stand-in for the JavaSteam library's client. It opens no connection: connect() joins the stand-in server
// (SteamStandIn) in this process, and its replies arrive as queued callbacks.
package `in`.dragonbra.javasteam.steam.steamclient

import `in`.dragonbra.javasteam.SteamStandIn
import `in`.dragonbra.javasteam.steam.authentication.SteamAuthentication
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.steam.handlers.steamuser.SteamUser
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration
import `in`.dragonbra.javasteam.types.SteamID
import java.util.concurrent.LinkedBlockingQueue

class SteamClient(configuration: SteamConfiguration) {
    internal val callbacks = LinkedBlockingQueue<Any>()
    /**
     * Only three handlers are registered, so getHandler gives null for other JavaSteam defaults,
     * such as SteamFriends.
     */
    private val handlers = listOf(SteamUser(this), SteamApps(this), SteamContent())
    val authentication = SteamAuthentication()
    @Volatile var steamID: SteamID? = null
        internal set
    @Volatile var isConnected = false
        private set

    fun <T> getHandler(type: Class<T>): T? = handlers.firstOrNull(type::isInstance)?.let(type::cast)

    internal fun post(callback: Any) = callbacks.add(callback)

    fun connect() {
        synchronized(SteamStandIn.clients) { SteamStandIn.clients += this }
        // JavaSteam sets this only once its asynchronous connection succeeds, not at once.
        isConnected = true
        post(ConnectedCallback())
    }

    fun disconnect() {
        synchronized(SteamStandIn.clients) { if (!SteamStandIn.clients.remove(this)) return }
        isConnected = false
        steamID = null
        post(DisconnectedCallback())
    }
}
