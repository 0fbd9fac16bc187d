// Stand-in for the JavaSteam library's client configuration. The stand-in client opens no connection, so the
// protocol and connection factory it is given go unused.
package `in`.dragonbra.javasteam.steam.steamclient.configuration

import `in`.dragonbra.javasteam.networking.steam3.IConnectionFactory
import `in`.dragonbra.javasteam.networking.steam3.ProtocolTypes

class SteamConfiguration private constructor() {
    companion object {
        @JvmStatic
        fun create(configure: (ISteamConfigurationBuilder) -> Unit) =
            SteamConfiguration().also { configure(ISteamConfigurationBuilder()) }
    }
}

class ISteamConfigurationBuilder internal constructor() {
    fun withProtocolTypes(types: ProtocolTypes) = this

    fun withConnectionFactory(factory: IConnectionFactory) = this
}
