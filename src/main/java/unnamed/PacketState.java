/*
 * Name and version fix which packet this is; phase, archive path, host and file count are mutable
 * so the record can be updated in place as the packet moves through its phases.
 */
package unnamed;

/** A packet's saved progress: phase pending, downloaded or extracted. */
public final class PacketState {
    public final String packet;
    public final int version;
    public String phase;
    public String zipPath;
    public String host;
    public int totalFiles;

    public PacketState(
            final String packet,
            final int version,
            final String phase,
            final String zipPath,
            final String host,
            final int totalFiles
    ) {
        this.packet = packet;
        this.version = version;
        this.phase = phase;
        this.zipPath = zipPath;
        this.host = host;
        this.totalFiles = totalFiles;
    }
}
