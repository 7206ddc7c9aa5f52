package unnamed;

import java.util.List;

/** A data packet to sync, with its download candidates in order of preference. */
public final class PacketSpec {
    public final String name;
    public final String label;
    public final int version;
    public final int totalFiles;
    public final List<DownloadCandidate> candidates;

    public PacketSpec(
            final String name,
            final String label,
            final int version,
            final int totalFiles,
            final List<DownloadCandidate> candidates
    ) {
        this.name = name;
        this.label = label;
        this.version = version;
        this.totalFiles = totalFiles;
        this.candidates = candidates;
    }
}
