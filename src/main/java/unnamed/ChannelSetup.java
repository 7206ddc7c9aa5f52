package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The notification channel of the data sync (Android 8 and later). */
public final class ChannelSetup {

    public static final String CHANNEL_ID = "bootstrap_sync_channel";

    private ChannelSetup() {
    }

    /** Nothing has to be ready before the channel is created. */
    public static void prepare() {
    }

    public static NotificationChannel create() {
        return new NotificationChannel(
                CHANNEL_ID,
                "Download dati di gioco",
                NotificationManager.IMPORTANCE_LOW
        );
    }

    public static void configure(final NotificationChannel channel) {
        channel.setDescription("Avanzamento del download e dell'estrazione dei dati di gioco");
        channel.setShowBadge(false);
    }
}
