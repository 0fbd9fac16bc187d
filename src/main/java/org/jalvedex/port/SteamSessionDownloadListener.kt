/*
 * Connects depot downloader events to the session. Status, chunk and file events refresh the
 * shared last-activity time. Completion or failure settles the finished signal that awaitFinished
 * waits on. Each finished chunk posts a progress report.
 */
package org.jalvedex.port

import android.os.SystemClock
import `in`.dragonbra.javasteam.depotdownloader.IDownloadListener
import `in`.dragonbra.javasteam.depotdownloader.data.DownloadItem
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

internal class SteamSessionDownloadListener(
    private val lastActivity: AtomicLong,
    private val finished: CompletableDeferred<Unit>,
    private val session: SteamSession
) : IDownloadListener {
    override fun onStatusUpdate(message: String) {
        // Uses the elapsed-realtime clock, so changes to the wall clock do not shift the
        // timestamp.
        lastActivity.set(SystemClock.elapsedRealtime())
    }

    override fun onDownloadCompleted(item: DownloadItem) {
        // Only the first completion or failure settles the signal; later calls are ignored.
        finished.complete(Unit)
    }

    override fun onDownloadFailed(item: DownloadItem, error: Throwable) {
        finished.completeExceptionally(error)
    }

    override fun onChunkCompleted(
        depotId: Int,
        depotPercentComplete: Float,
        compressedBytes: Long,
        uncompressedBytes: Long
    ) {
        lastActivity.set(SystemClock.elapsedRealtime())
        session.post {
            // TransferStats.overall combines the depot percent, the byte counts and the session's
            // supported install size into one overall figure.
            session.listener.progress(
                TransferStats.overall(
                    depotPercentComplete,
                    compressedBytes,
                    uncompressedBytes,
                    session.supportedInstallBytes
                ),
                compressedBytes,
                uncompressedBytes
            )
        }
    }

    override fun onFileCompleted(depotId: Int, fileName: String, depotPercentComplete: Float) {
        lastActivity.set(SystemClock.elapsedRealtime())
    }
}
