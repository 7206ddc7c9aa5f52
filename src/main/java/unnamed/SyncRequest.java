/*
 * Immutable after construction and shared by the worker and the progress listeners: syncId keys
 * the entry in syncStates, and the notification texts are read for each notice.
 */
package unnamed;

import java.util.ArrayList;

/** What the start Intent asks for: the packets, the target folders and versions, the notices. */
public final class SyncRequest {
    public final String syncId;
    public final String runtimeGamesRootPath;
    public final String versionsFilePath;
    /**
     * These two land in the versions file as mainVersion and patchVersion once a sync completes,
     * as the service test checks with 3 and 7.
     */
    public final int nextMainVersion;
    public final int nextPatchVersion;
    public final ArrayList<PacketSpec> packets;
    public final String notificationTitle;
    public final String notificationDownloading;
    public final String notificationExtracting;
    /**
     * Text of the notice shown when a sync is interrupted without a cancel.
     */
    public final String notificationInterrupted;
    public final String notificationReadyTitle;
    public final String notificationReadyText;

    public SyncRequest(
            final String syncId,
            final String runtimeGamesRootPath,
            final String versionsFilePath,
            final int nextMainVersion,
            final int nextPatchVersion,
            final ArrayList<PacketSpec> packets,
            final String notificationTitle,
            final String notificationDownloading,
            final String notificationExtracting,
            final String notificationInterrupted,
            final String notificationReadyTitle,
            final String notificationReadyText
    ) {
        this.syncId = syncId;
        this.runtimeGamesRootPath = runtimeGamesRootPath;
        this.versionsFilePath = versionsFilePath;
        this.nextMainVersion = nextMainVersion;
        this.nextPatchVersion = nextPatchVersion;
        this.packets = packets;
        this.notificationTitle = notificationTitle;
        this.notificationDownloading = notificationDownloading;
        this.notificationExtracting = notificationExtracting;
        this.notificationInterrupted = notificationInterrupted;
        this.notificationReadyTitle = notificationReadyTitle;
        this.notificationReadyText = notificationReadyText;
    }
}
