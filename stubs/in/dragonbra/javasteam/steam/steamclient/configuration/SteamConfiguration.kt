// Stand-in for the JavaSteam library's client configuration: the protocol and connection factory it is given.
package `in`.dragonbra.javasteam.steam.steamclient.configuration

import `in`.dragonbra.javasteam.networking.steam3.IConnectionFactory
import `in`.dragonbra.javasteam.networking.steam3.ProtocolTypes

class SteamConfiguration private constructor() {
    var protocolTypes = ProtocolTypes.WEB_SOCKET
        internal set
    var connectionFactory: IConnectionFactory? = null
        internal set

    companion object {
        @JvmStatic
        fun create(configure: (ISteamConfigurationBuilder) -> Unit) =
            SteamConfiguration().also { configure(ISteamConfigurationBuilder(it)) }
    }
}

class ISteamConfigurationBuilder internal constructor(private val configuration: SteamConfiguration) {
    fun withProtocolTypes(types: ProtocolTypes) = apply { configuration.protocolTypes = types }

    fun withConnectionFactory(factory: IConnectionFactory) = apply { configuration.connectionFactory = factory }
}
