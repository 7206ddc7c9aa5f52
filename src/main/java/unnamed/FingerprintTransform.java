package unnamed;

import com.pelnonor.ilmito.libretro.BootstrapSyncService;

import kotlin.jvm.functions.Function1;

/** A packet's part of the packet set's fingerprint: its name and version. */
public final class FingerprintTransform implements Function1<PacketSpec, CharSequence> {

    public FingerprintTransform(final int flags) {
    }

    @Override
    public CharSequence invoke(final PacketSpec packet) {
        return BootstrapSyncService.buildPacketKey(packet.version, packet.name);
    }
}
