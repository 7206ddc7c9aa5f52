package unnamed;

import com.pelnonor.ilmito.libretro.BootstrapSyncService;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** A packet's part of the packet set's fingerprint: its name and version. */
public final class FingerprintTransform extends Lambda<CharSequence> implements Function1<PacketSpec, CharSequence> {

    public FingerprintTransform(final int arity) {
        super(arity);
    }

    @Override
    public CharSequence invoke(final PacketSpec packet) {
        return BootstrapSyncService.buildPacketKey(packet.version, packet.name);
    }
}
