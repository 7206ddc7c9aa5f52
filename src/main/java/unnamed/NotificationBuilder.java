/*
 * Callers set the public fields, then build() makes a platform Notification.Builder, with the
 * channel id from Android 8 on. It copies title, text, intent, visibility and progress into it and
 * ORs in the flags gathered by addFlag. The icon comes from the held notification's icon field.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Collects a notification's parts as fields, then builds it with Notification.Builder. */
public final class NotificationBuilder {

    /** Texts longer than this are cut, as the system keeps no more of them. */
    public static final int MAX_TEXT_LENGTH = 5 * 1024;

    /**
     * Only its icon and flags reach the built notification.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int visibility;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;
    private final Context context;
    private final String channelId;

    public NotificationBuilder(final Context context, final String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Null and texts of up to 5120 characters come back unchanged; longer ones keep their first
     * 5120.
     */
    public static CharSequence trimText(final CharSequence text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_TEXT_LENGTH);
    }

    public void addFlag(final int flag) {
        notification.flags |= flag;
    }

    public Notification build() {
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setVisibility(visibility)
                .setProgress(progressMax, progress, progressIndeterminate);
        final Notification built = builder.build();
        // OR keeps the flags the builder set and adds those collected with addFlag.
        built.flags |= notification.flags;
        return built;
    }
}
