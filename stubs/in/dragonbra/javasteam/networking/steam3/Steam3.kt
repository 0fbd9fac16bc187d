// Stand-in for the JavaSteam library's connection types. The stand-in client opens no connection:
// a connection the factory makes is never connected, so its events have no receiver.
package `in`.dragonbra.javasteam.networking.steam3

import `in`.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration
import java.net.InetAddress
import java.net.InetSocketAddress

enum class ProtocolTypes { WEB_SOCKET }

class NetMsgEventArgs(val data: ByteArray, val endPoint: InetSocketAddress?)

fun interface IConnectionFactory {
    fun createConnection(configuration: SteamConfiguration, protocol: ProtocolTypes): Connection
}

abstract class Connection {
    abstract fun connect(endPoint: InetSocketAddress, timeout: Int)
    abstract fun send(data: ByteArray)
    abstract fun disconnect(userInitiated: Boolean)
    abstract fun getLocalIP(): InetAddress
    abstract fun getCurrentEndPoint(): InetSocketAddress?
    abstract fun getProtocolTypes(): ProtocolTypes
    protected fun onConnected() {}
    protected fun onNetMsgReceived(args: NetMsgEventArgs) {}
    protected fun onDisconnected(userInitiated: Boolean) {}
}
