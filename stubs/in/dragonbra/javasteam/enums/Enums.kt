// Stand-in for the JavaSteam library's enums (in.dragonbra.javasteam.enums): only the values the app uses.
package `in`.dragonbra.javasteam.enums

enum class EOSType { AndroidUnknown }

enum class EResult { OK, InvalidPassword, AccessDenied, InvalidLoginAuthCode, TwoFactorCodeMismatch }

enum class ELicenseFlags { Pending, Expired, CancelledByUser, CancelledByAdmin, Borrowed, RefundRequested }
