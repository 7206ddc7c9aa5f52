/*
 * Whatever runSync does, the finally block clears syncRunning and activeSyncId and calls
 * stopSelf(startId), so a failed sync never leaves the service marked busy. The catch takes any
 * Throwable, errors included, and turns it into a terminal snapshot with no packet.
 */
package unnamed;

import android.app.NotificationManager;

import com.pelnonor.ilmito.libretro.BootstrapSyncService;

/**
 * Runs one sync on the service's executor. A failure or an interruption is recorded in
 * syncStates; an interruption that no cancellation asked for also shows the interrupted notice.
 * The service is then free for the next sync and stops with this start's id.
 */
public final class SyncRunnable implements Runnable {

    private final BootstrapSyncService service;
    private final SyncRequest request;
    /**
     * stopSelf(int) stops the service only if this is still its most recent start id, so a newer
     * start keeps it alive.
     */
    private final int startId;

    public SyncRunnable(
            final BootstrapSyncService service,
            final SyncRequest request,
            final int startId,
            final int flags
    ) {
        this.service = service;
        this.request = request;
        this.startId = startId;
    }

    @Override
    public void run() {
        try {
            service.runSync(request);
        } catch (final Throwable error) {
            final boolean interrupted = BootstrapSyncService.isInterruption(error);
            // Falls back to the class's simple name, so the stored error is never null; e.g. a
            // missing archive gives "HTTP 404".
            final String message = error.getMessage() != null
                    ? error.getMessage()
                    : error.getClass().getSimpleName();
            BootstrapSyncService.syncStates.put(
                    request.syncId,
                    new SyncStatus(
                            request.syncId,
                            interrupted ? "interrupted" : "failed",
                            null,
                            0,
                            null,
                            0L,
                            0L,
                            0,
                            1,
                            0,
                            1,
                            message
                    )
            );
            // This runs before the finally clears syncRunning, so the flag still tells whether the
            // sync was live; a cancel leaves no notice.
            if (interrupted && !service.cancelRequested.get() && BootstrapSyncService.syncRunning.get()) {
                service.getSystemService(NotificationManager.class).notify(
                        884442,
                        service.buildReadyNotification(
                                request.notificationTitle,
                                request.notificationInterrupted
                        )
                );
            }
        } finally {
            BootstrapSyncService.syncRunning.set(false);
            BootstrapSyncService.activeSyncId = null;
            service.stopSelf(startId);
        }
    }
}
