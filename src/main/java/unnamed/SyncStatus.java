/*
 * Immutable; each update builds a new one and replaces the map entry, so a reader always sees one
 * consistent set. Phases seen are downloading, extracting, completed, failed and interrupted.
 * error is null in the listeners' snapshots and holds the message in failed and interrupted ones.
 */
package unnamed;

/** A snapshot of a sync's progress, as kept in BootstrapSyncService.syncStates. */
public final class SyncStatus {
    public final String syncId;
    public final String phase;
    public final String packet;
    public final int packetVersion;
    public final String host;
    public final long bytesDownloaded;
    public final long bytesTotal;
    /**
     * Files of the current packet, whereas filesDone and filesTotal count the whole sync.
     */
    public final int packetFilesDone;
    public final int packetFilesTotal;
    public final int filesDone;
    public final int filesTotal;
    public final String error;

    public SyncStatus(
            final String syncId,
            final String phase,
            final String packet,
            final int packetVersion,
            final String host,
            final long bytesDownloaded,
            final long bytesTotal,
            final int packetFilesDone,
            final int packetFilesTotal,
            final int filesDone,
            final int filesTotal,
            final String error
    ) {
        this.syncId = syncId;
        this.phase = phase;
        this.packet = packet;
        this.packetVersion = packetVersion;
        this.host = host;
        this.bytesDownloaded = bytesDownloaded;
        this.bytesTotal = bytesTotal;
        this.packetFilesDone = packetFilesDone;
        this.packetFilesTotal = packetFilesTotal;
        this.filesDone = filesDone;
        this.filesTotal = filesTotal;
        this.error = error;
    }
}
