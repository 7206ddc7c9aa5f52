/*
 * Publishes how far a packet's unpacking has got. Each call stores an extracting snapshot in
 * syncStates whose overall count adds this packet's unpacked files to those finished before it.
 * Unless a cancel was requested, it also updates the progress notice with the packet's own count
 * against its file total. The boxes are read on every call.
 */
package unnamed;

import android.app.NotificationManager;

import com.pelnonor.ilmito.libretro.BootstrapSyncService;

/** Reports the files of a packet unpacked so far in syncStates and the progress notification. */
public final class ExtractProgressListener {

    private final SyncRequest request;
    private final PacketSpec packet;
    private final ObjectBox activeHost;
    private final IntBox packetFiles;
    private final IntBox initialExtractedFiles;
    private final IntBox totalTargetFiles;
    private final BootstrapSyncService service;
    /**
     * Taken once here, whereas the download listener looks the manager up on each call.
     */
    private final NotificationManager manager;

    public ExtractProgressListener(
            final SyncRequest request,
            final PacketSpec packet,
            final ObjectBox activeHost,
            final IntBox packetFiles,
            final IntBox initialExtractedFiles,
            final IntBox totalTargetFiles,
            final BootstrapSyncService service,
            final NotificationManager manager
    ) {
        this.request = request;
        this.packet = packet;
        this.activeHost = activeHost;
        this.packetFiles = packetFiles;
        this.initialExtractedFiles = initialExtractedFiles;
        this.totalTargetFiles = totalTargetFiles;
        this.service = service;
        this.manager = manager;
    }

    /**
     * extractedFiles counts this packet only: with 2 files done before it and 3 unpacked,
     * filesDone is 5. Byte fields are 0 in this phase.
     */
    public void invoke(final int extractedFiles) {
        BootstrapSyncService.syncStates.put(
                request.syncId,
                new SyncStatus(
                        request.syncId,
                        "extracting",
                        packet.name,
                        packet.version,
                        (String) activeHost.value,
                        0L,
                        0L,
                        extractedFiles,
                        packetFiles.value,
                        initialExtractedFiles.value + extractedFiles,
                        totalTargetFiles.value,
                        null
                )
        );
        if (!service.cancelRequested.get()) {
            // Same id as the download notice, so extraction progress replaces it; progress is
            // files unpacked out of the packet's files.
            manager.notify(
                    884441,
                    service.buildProgressNotification(
                            request.notificationTitle,
                            request.notificationExtracting + " (" + packet.label + ")",
                            extractedFiles,
                            packetFiles.value,
                            false
                    )
            );
        }
    }
}
