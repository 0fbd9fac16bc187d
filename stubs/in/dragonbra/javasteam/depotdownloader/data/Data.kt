// Stand-in for the JavaSteam library's download items.
package `in`.dragonbra.javasteam.depotdownloader.data

open class DownloadItem

/**
 * This stub keeps none of its arguments; JavaSteam's item holds them.
 */
class AppItem(
    appId: Int,
    installToGameNameDirectory: Boolean,
    installDirectory: String?,
    branch: String,
    branchPassword: String?,
    downloadAllPlatforms: Boolean,
    os: String?,
    downloadAllArchs: Boolean,
    osArch: String?,
    downloadAllLanguages: Boolean,
    language: String?,
    lowViolence: Boolean,
    depot: List<Int>,
    manifest: List<Long>,
    verify: Boolean,
) : DownloadItem()
