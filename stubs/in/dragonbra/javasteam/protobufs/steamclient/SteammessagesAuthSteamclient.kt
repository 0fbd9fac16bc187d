// Stand-in for the JavaSteam library's authentication protobuf types: the guard kinds and one allowed confirmation.
package `in`.dragonbra.javasteam.protobufs.steamclient

class SteammessagesAuthSteamclient {
    enum class EAuthSessionGuardType {
        k_EAuthSessionGuardType_None,
        k_EAuthSessionGuardType_EmailCode,
        k_EAuthSessionGuardType_DeviceCode,
        k_EAuthSessionGuardType_DeviceConfirmation,
    }

    class CAuthentication_AllowedConfirmation(
        val confirmationType: EAuthSessionGuardType,
        val associatedMessage: String,
    )
}
