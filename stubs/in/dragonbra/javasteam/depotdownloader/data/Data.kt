// Stand-in for the JavaSteam library's download items.
package `in`.dragonbra.javasteam.depotdownloader.data

open class DownloadItem(val appId: Int, val installDirectory: String?)

class AppItem(
    appId: Int,
    val installToGameNameDirectory: Boolean,
    installDirectory: String?,
    val branch: String,
    val branchPassword: String?,
    val downloadAllPlatforms: Boolean,
    val os: String?,
    val downloadAllArchs: Boolean,
    val osArch: String?,
    val downloadAllLanguages: Boolean,
    val language: String?,
    val lowViolence: Boolean,
    val depot: List<Int>,
    val manifest: List<Long>,
    val verify: Boolean,
) : DownloadItem(appId, installDirectory)
