// Stand-in for the JavaSteam library's depot downloader. The stand-in licence server grants no depot of app
// 2052410, so every queued item fails with AccessDenied once downloading starts; no file is fetched.
package `in`.dragonbra.javasteam.depotdownloader

import `in`.dragonbra.javasteam.depotdownloader.data.DownloadItem
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.io.Closeable
import kotlinx.coroutines.Job

interface IDownloadListener {
    fun onStatusUpdate(message: String)
    fun onDownloadCompleted(item: DownloadItem)
    fun onDownloadFailed(item: DownloadItem, error: Throwable)
    fun onChunkCompleted(depotId: Int, depotPercentComplete: Float, compressedBytes: Long, uncompressedBytes: Long)
    fun onFileCompleted(depotId: Int, fileName: String, depotPercentComplete: Float)
}

/**
 * This stub ignores every constructor argument, while JavaSteam uses the client and licences to
 * fetch depots.
 */
class DepotDownloader(
    steamClient: SteamClient,
    licenses: List<License>,
    debug: Boolean,
    useLanCache: Boolean,
    maxDownloads: Int,
    maxDecompress: Int,
    androidEmulation: Boolean,
    parentJob: Job?,
    autoStartDownload: Boolean,
    verify: Boolean,
) : Closeable {
    private val listeners = mutableListOf<IDownloadListener>()
    private val items = mutableListOf<DownloadItem>()

    fun addListener(listener: IDownloadListener) {
        listeners += listener
    }

    fun add(item: DownloadItem) {
        items += item
    }

    fun finishAdding() {}

    fun startDownloading() = items.forEach { item ->
        listeners.forEach { it.onDownloadFailed(item, IllegalStateException("Depot download: ${EResult.AccessDenied}")) }
    }

    override fun close() {
        items.clear()
    }
}
