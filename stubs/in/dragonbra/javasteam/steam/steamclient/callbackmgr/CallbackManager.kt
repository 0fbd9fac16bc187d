// Stand-in for the JavaSteam library's callback manager: hands the client's queued callbacks to the subscribers.
package `in`.dragonbra.javasteam.steam.steamclient.callbackmgr

import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.util.concurrent.TimeUnit

class CallbackManager(private val client: SteamClient) {
    private val subscribers = mutableListOf<Pair<Class<*>, (Any) -> Unit>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> subscribe(type: Class<T>, handler: (T) -> Unit) {
        subscribers += type to (handler as (Any) -> Unit)
    }

    fun runWaitCallbacks(timeout: Long) {
        val callback = client.callbacks.poll(timeout, TimeUnit.MILLISECONDS) ?: return
        subscribers.filter { it.first.isInstance(callback) }.forEach { it.second(callback) }
    }
}
