/*
 * Turns a packet download's byte counts into an estimate of its files and publishes it. Each call
 * reads the shared boxes afresh (packet file count, files finished before this packet, overall
 * target, current host). It writes the estimate and the earlier files into the two CounterBoxes
 * and replaces the sync's entry in syncStates with a downloading snapshot. It also logs when the
 * estimate moves and, unless a cancel was requested, refreshes the progress notice. A value
 * changed in a box between calls shows up in the next call.
 */
package unnamed;

import android.app.NotificationManager;
import android.util.Log;

import com.pelnonor.ilmito.libretro.BootstrapSyncService;

/**
 * Reports a packet's download: the bytes, and the packet's files estimated from them, go into
 * syncStates and the progress notification.
 */
public final class DownloadProgressListener {

    /**
     * Outputs: overwritten on each call with this packet's estimated files and the files done
     * before it, for whoever holds the same boxes.
     */
    private final CounterBox currentDownloadedFiles;
    private final CounterBox currentBaseFiles;
    private final SyncRequest request;
    private final PacketSpec packet;
    private final ObjectBox activeHost;
    private final IntBox packetFiles;
    private final IntBox initialExtractedFiles;
    private final IntBox totalTargetFiles;
    private final BootstrapSyncService service;
    /**
     * Last logged estimate, so the log gets one line per change of estimate rather than one per
     * chunk.
     */
    private final IntBox lastLoggedDownloadedFile;

    public DownloadProgressListener(
            final CounterBox currentDownloadedFiles,
            final CounterBox currentBaseFiles,
            final SyncRequest request,
            final PacketSpec packet,
            final ObjectBox activeHost,
            final IntBox packetFiles,
            final IntBox initialExtractedFiles,
            final IntBox totalTargetFiles,
            final BootstrapSyncService service,
            final IntBox lastLoggedDownloadedFile
    ) {
        this.currentDownloadedFiles = currentDownloadedFiles;
        this.currentBaseFiles = currentBaseFiles;
        this.request = request;
        this.packet = packet;
        this.activeHost = activeHost;
        this.packetFiles = packetFiles;
        this.initialExtractedFiles = initialExtractedFiles;
        this.totalTargetFiles = totalTargetFiles;
        this.service = service;
        this.lastLoggedDownloadedFile = lastLoggedDownloadedFile;
    }

    public void invoke(final long downloaded, final long total) {
        // At least 1, so the files-total in the snapshot and the log is never zero.
        final int packetTotal = Math.max(1, packetFiles.value);
        final String host = (String) activeHost.value;
        currentBaseFiles.value = initialExtractedFiles.value;
        // Bytes are scaled to files and capped at the packet total: with 40 files, 512 KiB of 2048
        // KiB gives 524288*40/2097152 = 10. An unknown size (total 0 or less) gives 0. The product
        // is computed in long.
        currentDownloadedFiles.value =
                total > 0L ? (int) Math.min(packetTotal, downloaded * packetTotal / total) : 0;
        // filesDone gets only the files finished before this packet and the estimate goes in the
        // packet fields, so the overall count does not grow while downloading.
        BootstrapSyncService.syncStates.put(
                request.syncId,
                new SyncStatus(
                        request.syncId,
                        "downloading",
                        packet.name,
                        packet.version,
                        host,
                        downloaded,
                        total,
                        currentDownloadedFiles.value,
                        packetTotal,
                        currentBaseFiles.value,
                        totalTargetFiles.value,
                        null
                )
        );
        if (currentDownloadedFiles.value != lastLoggedDownloadedFile.value) {
            lastLoggedDownloadedFile.value = currentDownloadedFiles.value;
            Log.i("BootstrapSync", "download " + packet.name + " host=" + host
                    + " files~" + currentDownloadedFiles.value + "/" + packetTotal);
        }
        if (!service.cancelRequested.get()) {
            // Same notice id as extraction, so each update replaces the last. Percent is
            // downloaded*100/total capped at 100, e.g. 25 for 512 of 2048 KiB; with no size it is
            // 0 of 0.
            service.getSystemService(NotificationManager.class).notify(
                    884441,
                    service.buildProgressNotification(
                            request.notificationTitle,
                            request.notificationDownloading + " (" + packet.label + ")",
                            total > 0L ? (int) Math.min(100L, downloaded * 100L / total) : 0,
                            total > 0L ? 100 : 0,
                            false
                    )
            );
        }
    }
}
