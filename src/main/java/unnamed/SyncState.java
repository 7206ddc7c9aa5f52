/*
 * Loaded form of the saved state. The service test shows a saved file is thrown away when its
 * fingerprint or nextMainVersion differs from the request. The packets map keeps its entries in
 * insertion order.
 */
package unnamed;

import java.io.File;
import java.util.LinkedHashMap;

/** The resumable state of a sync, kept in bootstrap-sync-state.json. */
public final class SyncState {
    public final File file;
    public final String fingerprint;
    public final int nextMainVersion;
    public final int nextPatchVersion;
    public final LinkedHashMap<String, PacketState> packets;

    public SyncState(
            final File file,
            final String fingerprint,
            final int nextMainVersion,
            final int nextPatchVersion,
            final LinkedHashMap<String, PacketState> packets
    ) {
        this.file = file;
        this.fingerprint = fingerprint;
        this.nextMainVersion = nextMainVersion;
        this.nextPatchVersion = nextPatchVersion;
        this.packets = packets;
    }
}
