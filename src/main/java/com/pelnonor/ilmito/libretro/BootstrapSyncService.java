/*
 * Runs an Android foreground service that downloads a set of zip packets, extracts them under a
 * games root directory and then writes a versions JSON file. onStartCommand parses the intent into
 * a SyncRequest and claims the process-wide syncRunning flag. It then posts the progress
 * notification and queues a SyncRunnable on a single-thread executor, while runSync performs the
 * work packet by packet. Each packet's progress is persisted through saveState to a JSON state
 * file, so a later run with the same packet fingerprint and target versions can skip extracted
 * packets and reuse downloaded archives. Status snapshots go into the static syncStates map keyed
 * by sync id, and cancellation is polled through checkCancelled.
 */
package com.pelnonor.ilmito.libretro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.pelnonor.ilmito.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.DownloadProgressListener;
import unnamed.ExtractProgressListener;
import unnamed.FingerprintTransform;
import unnamed.DownloadCandidate;
import unnamed.ChannelSetup;
import unnamed.PacketState;
import unnamed.NotificationBuilder;
import unnamed.PacketSpec;
import unnamed.SyncState;
import unnamed.SyncRunnable;
import unnamed.SyncRequest;
import unnamed.SyncStatus;
import unnamed.IntBox;
import unnamed.CounterBox;
import unnamed.ObjectBox;

/**
 * Allows one sync at a time per process: the static flag and id are shared across service
 * instances, while the executor and the cancel flag belong to this instance.
 */
public final class BootstrapSyncService extends Service {

    /**
     * Latest SyncStatus per sync id. The code here replaces an entry whole at each stage (queued,
     * applying_versions, completed, or failed when another sync is already running) and never
     * removes one.
     */
    public static final ConcurrentHashMap<String, SyncStatus> syncStates = new ConcurrentHashMap<>();
    /**
     * Single worker thread, so queued sync runnables run one after another. shutdownNow in
     * onTaskRemoved and onDestroy interrupts it, and checkCancelled then turns the interrupt into
     * an InterruptedIOException.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Process-wide guard claimed by compareAndSet in onStartCommand. A second start while it is
     * true is rejected with a failed status instead of running in parallel.
     */
    public static final AtomicBoolean syncRunning = new AtomicBoolean(false);
    /**
     * Id of the sync currently claimed; set in onStartCommand and cleared to null when the task is
     * removed or the service is destroyed.
     */
    public static volatile String activeSyncId = null;
    /**
     * Per-instance cancel request. It is reset to false when a sync starts and set when the task
     * is removed, and while set it also suppresses the extracting and ready notifications.
     */
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Decides whether an error came from cancellation. It checks the type first, then walks the
     * cause chain recursively, and finally falls back to a case-insensitive search of the message.
     * For example, an IOException whose message is "Socket Interrupted" counts, because the
     * lowercased text contains "interrupted".
     */
    public static boolean isInterruption(
            final Throwable error
    ) {
        if (
            error instanceof InterruptedException ||
            error instanceof InterruptedIOException
        ) {
            return true;
        }
        if (error.getCause() != null && isInterruption(error.getCause())) {
            return true;
        }
        final String message =
            error.getMessage();
        if (message == null) {
            return false;
        }
        return StringsKt.contains(message.toLowerCase(Locale.ROOT), "interrupted", false);
    }

    /**
     * Polled before each step and inside every read loop, so a cancel request or thread interrupt
     * is noticed within one buffer read. The thrown InterruptedIOException is one of the types
     * isInterruption recognizes.
     */
    public final void checkCancelled(
    ) throws InterruptedIOException {
        if (
            cancelRequested.get() ||
            Thread.currentThread().isInterrupted()
        ) {
            throw new InterruptedIOException(
                "THREAD_INTERRUPTED"
            );
        }
    }

    /**
     * Returns null, so clients cannot bind; the service is driven only through start intents.
     */
    @Override
    public final IBinder onBind(
            final Intent intent
    ) {
        return null;
    }

    /**
     * Cancels notification ids 884441, which carries progress, and 884440, then leaves the
     * foreground state and removes its notification. The ready notification id 884442 is not
     * touched here.
     */
    public final void dismissNotifications(
    ) {
        final NotificationManager manager =
                getSystemService(NotificationManager.class);
        manager.cancel(
                884441
        );
        manager.cancel(
                884440
        );
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public final void onTaskRemoved(
            final Intent rootIntent
    ) {
        // Setting the cancel flag before shutdownNow makes checkCancelled fail on the worker's
        // next poll, whether or not the interrupt itself is observed.
        cancelRequested.set(true);
        executor.shutdownNow();
        // Releases the process-wide guard right away so a new start can claim it. It then clears
        // the progress and ready notifications, because this sync will not finish.
        syncRunning.set(false);
        activeSyncId = null;
        dismissNotifications();
        getSystemService(NotificationManager.class)
                .cancel(884442);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy(
    ) {
        // Read before the flags are reset below. The ready notification is cancelled only if a
        // cancel was requested or a sync is still flagged running; when neither flag is set, it
        // stays visible.
        final boolean shouldCancelReadyNotification =
                cancelRequested.get() || syncRunning.get();
        dismissNotifications();
        if (shouldCancelReadyNotification) {
            getSystemService(NotificationManager.class)
                    .cancel(884442);
        }
        syncRunning.set(false);
        activeSyncId = null;
        // Interrupts any worker still running; its next checkCancelled poll then throws.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts the start intent into a SyncRequest. Four string extras are required and throw
     * IllegalArgumentException when absent, and packetsJson must parse as a JSON array or
     * JSONException is thrown. Notification texts fall back to Italian defaults, and the two
     * target versions default to 0.
     */
    public static SyncRequest parseSyncRequest(
            final Intent intent
    ) throws JSONException {
        final String syncId = intent.getStringExtra("syncId");
        if (syncId == null) {
            throw new IllegalArgumentException("syncId mancante");
        }
        final String gamesRoot = intent.getStringExtra("runtimeGamesRootPath");
        if (gamesRoot == null) {
            throw new IllegalArgumentException("runtimeGamesRootPath mancante");
        }
        final String versionsFile = intent.getStringExtra("versionsFilePath");
        if (versionsFile == null) {
            throw new IllegalArgumentException("versionsFilePath mancante");
        }
        final String packetsJson = intent.getStringExtra("packetsJson");
        if (packetsJson == null) {
            throw new IllegalArgumentException("packetsJson mancante");
        }
        // Each array item becomes a PacketSpec: label defaults to the packet name, version to 0
        // and packetTotalFiles to 1. A candidate with a blank url is dropped, and a packet with a
        // blank name or no usable candidate is dropped entirely, so
        // {"packet":"maps","candidates":[{"url":""}]} yields nothing.
        final JSONArray array = new JSONArray(packetsJson);
        final ArrayList<PacketSpec> packets = new ArrayList<>();
        final int count = array.length();
        for (int i = 0; i < count; i++) {
            final JSONObject obj = array.getJSONObject(i);
            final String name = obj.optString("packet", "");
            final String label = obj.optString("packetLabel", name);
            final int version = obj.optInt("version", 0);
            final int totalFiles = obj.optInt("packetTotalFiles", 1);
            final JSONArray candidatesJson = obj.optJSONArray("candidates");
            JSONArray candidateArray = (candidatesJson != null) ? candidatesJson : new JSONArray();
            final ArrayList<DownloadCandidate> candidates = new ArrayList<>();
            final int candidateCount = candidateArray.length();
            for (int j = 0; j < candidateCount; j++) {
                final JSONObject cObj = candidateArray.getJSONObject(j);
                final String host = cObj.optString("host", "unknown-host");
                final String url = cObj.optString("url", "");
                if (!StringsKt.isBlank(url)) {
                    candidates.add(
                            new DownloadCandidate(
                                    Objects.requireNonNull(host),
                                    url
                            )
                    );
                }
            }
            if (!StringsKt.isBlank(name) && !candidates.isEmpty()) {
                packets.add(
                        new PacketSpec(
                                name,
                        Objects.requireNonNull(label),
                                version,
                                totalFiles,
                                candidates
                        )
                );
            }
        }
        // Failing here when every packet was filtered out keeps runSync from starting with an
        // empty list.
        if (packets.isEmpty()) {
            throw new IllegalArgumentException("Nessun pacchetto da sincronizzare");
        }
        final String title = intent.getStringExtra("notificationTitle");
        final String downloading = intent.getStringExtra("notificationDownloading");
        final String extracting = intent.getStringExtra("notificationExtracting");
        final String interrupted = intent.getStringExtra("notificationInterrupted");
        final String readyTitle = intent.getStringExtra("notificationReadyTitle");
        final String readyText = intent.getStringExtra("notificationReadyText");
        return new SyncRequest(
                syncId,
                gamesRoot,
                versionsFile,
                intent.getIntExtra("nextMainVersion", 0),
                intent.getIntExtra("nextPatchVersion", 0),
            packets,
            title == null ? "Il Mito" : title,
            downloading == null ? "Download dati in corso" : downloading,
            extracting == null ? "Estrazione dati in corso" : extracting,
            interrupted == null ? "Download interrotto" : interrupted,
            readyTitle == null ? "Gioco pronto" : readyTitle,
            readyText == null ? "Download completato" : readyText
        );
    }

    @Override
    public final int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    ) {
        // Any intent without the start action, including a null intent, just stops this start id.
        final String action =
            intent != null ? intent.getAction() : null;
        if (
            !Objects.equals(
                action,
                "com.pelnonor.ilmito.libretro.BOOTSTRAP_SYNC_START"
            )
        ) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final SyncRequest syncRequest;
        // Parse failures of any kind stop this start without recording anything in syncStates.
        try {
            syncRequest = parseSyncRequest(intent);
        } catch (final Exception e) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Only one sync may run per process. If the flag is already true, the new request's id
        // gets a "failed" status with the error SYNC_ALREADY_RUNNING, and this start id is
        // stopped.
        if (!syncRunning.compareAndSet(false, true)) {
            final String syncId = syncRequest.syncId;
            syncStates.put(
                    syncId,
                new SyncStatus(
                        syncId,
                        "failed",
                        null,
                        0,
                        null,
                        0L,
                        0L,
                        0,
                        1,
                        0,
                        1,
                        "SYNC_ALREADY_RUNNING"
                )
            );
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The cancel flag is reset so a cancel left over on this instance does not abort the new
        // run at its first checkCancelled.
        activeSyncId = syncRequest.syncId;
        cancelRequested.set(false);
        // From Android O a notification must reference an existing channel, so the channel is
        // created before startForeground posts the progress notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = getSystemService(NotificationManager.class);
            ChannelSetup.prepare();
            NotificationChannel channel = ChannelSetup.create();
            ChannelSetup.configure(channel);
            manager.createNotificationChannel(channel);
        }
        // The service enters the foreground with an indeterminate progress notification (total 0)
        // before the work is queued.
        startForeground(
                884441,
                buildProgressNotification(
                        syncRequest.notificationTitle,
                        syncRequest.notificationDownloading,
                        0,
                        0,
                        true
                )
        );
        // Every return path uses START_NOT_STICKY, so after the process is killed the system does
        // not redeliver the intent. Resuming then relies on the saved state file being read by the
        // next start.
        executor.execute(new SyncRunnable(this, syncRequest, startId, 1));
        return START_NOT_STICKY;
    }

    /**
     * Builds the ongoing progress notification on bootstrap_sync_channel, which opens MainActivity
     * when tapped. With total > 0 the bar is determinate unless indeterminate is passed, and
     * progress is clamped into 0..total, so progress 12 with total 10 shows 10/10. With total 0 or
     * less, the bar is indeterminate.
     */
    public final Notification buildProgressNotification(
            final String title,
            final String phase,
            final int progress,
            final int total,
            final boolean indeterminate
    ) {
        // Request code 1001 differs from the 1002 used by the ready notification, so the two
        // PendingIntents stay distinct under FLAG_UPDATE_CURRENT.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                1001,
                new Intent(this,
                        MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        final NotificationBuilder builder = new NotificationBuilder(
                this,
                "bootstrap_sync_channel"
        );
        builder.notification.icon =
                android.R.drawable.stat_sys_download;
        builder.contentTitle =
                NotificationBuilder.trimText(title);
        builder.contentText =
                NotificationBuilder.trimText(phase);
        // Only-alert-once keeps the frequent progress updates from re-alerting, and the ongoing
        // flag keeps the user from swiping the notification away.
        builder.addFlag(
                Notification.FLAG_ONLY_ALERT_ONCE
        );
        builder.addFlag(
                Notification.FLAG_ONGOING_EVENT
        );
        builder.contentIntent = pendingIntent;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        if (total > 0) {
            final int value = RangesKt.coerceIn(progress, 0, total);
            builder.progressMax = total;
            builder.progress = value;
            builder.progressIndeterminate = indeterminate;
        } else {
            builder.progressMax = 0;
            builder.progress = 0;
            builder.progressIndeterminate = true;
        }
        return builder.build();
    }

    /**
     * Builds the completion notification that runSync posts as id 884442. Auto-cancel removes it
     * when tapped, and because it is not ongoing it outlives the foreground state.
     */
    public final Notification buildReadyNotification(
            final String title,
            final String text
    ) {
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                1002,
                new Intent(this,
                        MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        final NotificationBuilder builder = new NotificationBuilder(
                this,
                "bootstrap_sync_channel"
        );
        builder.notification.icon =
                android.R.drawable.stat_sys_download_done;
        builder.contentTitle =
                NotificationBuilder.trimText(title);
        builder.contentText =
                NotificationBuilder.trimText(text);
        builder.addFlag(
                Notification.FLAG_AUTO_CANCEL
        );
        builder.contentIntent = pendingIntent;
        return builder.build();
    }

    /**
     * Performs the whole sync on the calling thread: it loads or seeds the resumable state,
     * downloads and extracts each packet in request order, then writes the versions file and
     * deletes the state file. Any exception, including the InterruptedIOException from
     * checkCancelled, propagates with the state file left at the last saved phase, so a later run
     * with the same request can resume.
     */
    public final void runSync(
            final SyncRequest request
    ) throws IOException, JSONException {
        final String notificationTitle = request.notificationTitle;
        final String syncId = request.syncId;
        checkCancelled();
        final String runtimeRootRaw = request.runtimeGamesRootPath;
        final String runtimeRootPath = StringsKt.startsWith(runtimeRootRaw, "file://", false) ? StringsKt.removePrefix(runtimeRootRaw, "file://") : runtimeRootRaw;
        final ArrayList<PacketSpec> packets = request.packets;
        final int nextPatch = request.nextPatchVersion;
        final int nextMain = request.nextMainVersion;
        final File runtimeRoot = new File(runtimeRootPath);
        if (!runtimeRoot.exists() && !runtimeRoot.mkdirs()) {
            throw new IllegalStateException("Impossibile creare runtime root");
        }
        final File stateFile = getStateFile(request);
        // Joins the per-packet transform results with "|" and no length limit (-1). Comparing the
        // result with the saved fingerprint detects a changed packet set.
        final String fingerprint =
                CollectionsKt.joinToString(
                        packets,
                        "|",
                        "",
                        "",
                        -1,
                        "...",
                        new FingerprintTransform(
                                1)
                );
        // Any unreadable or outdated saved state is discarded.
        SyncState state = null;
        if (stateFile.exists()) {
            try {
                try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(stateFile), Charsets.UTF_8)) {
                    final String content =
                            TextStreamsKt.readText(reader);
                    if (!StringsKt.isBlank(content)) {
                        final JSONObject root = new JSONObject(content);
                        // Only schemaVersion 1 is understood; any other value leaves state null,
                        // so fresh state is seeded below.
                        if (root.optInt("schemaVersion", 0) == 1) {
                            final String stateFingerprint = root.optString("packetsFingerprint", "");
                            final int stateNextMain = root.optInt("nextMainVersion", -1);
                            final int stateNextPatch = root.optInt("nextPatchVersion", -1);
                            final LinkedHashMap<String, PacketState> stateMap = new LinkedHashMap<>();
                            final JSONArray packetsArray = root.optJSONArray("packets");
                            JSONArray pa = (packetsArray != null) ? packetsArray : new JSONArray();
                            final int count = pa.length();
                            for (int i = 0; i < count; i++) {
                                final JSONObject item = pa.optJSONObject(i);
                                if (item == null) continue;
                                final String name = item.optString("packet", "");
                                final int version = item.optInt("version", 0);
                                // Entries with a blank name or a version of 0 or less are not
                                // restored, so such packets get a fresh pending entry during
                                // reconciliation below. Blank or JSON-null zipPath and host become
                                // null, and packetTotalFiles is raised to at least 1.
                                if (!StringsKt.isBlank(name) && version > 0) {
                                    final String key = buildPacketKey(version, name);
                                    final String phase = item.optString("phase", "pending");
                                    final String zipPath = (item.isNull("zipPath")) ? null : (StringsKt.isBlank(item.optString("zipPath", "")) ? null : item.optString("zipPath", ""));
                                    final String host = item.isNull("host") ? null : (StringsKt.isBlank(item.optString("host", "")) ? null : item.optString("host", ""));
                                    final int totalFiles = Math.max(1, item.optInt("packetTotalFiles", 1));
                                    stateMap.put(
                                            key,
                                            new PacketState(
                                                    name,
                                                    version,
                                                    phase,
                                                    zipPath,
                                                    host,
                                                    totalFiles
                                            )
                                    );
                                }
                            }
                            state = new SyncState(
                                    stateFile,
                                    stateFingerprint,
                                    stateNextMain,
                                    stateNextPatch,
                                    stateMap
                            );
                        }
                    }
                }
            } catch (final Exception ignored) {
            }
        }
        // The saved state is reused only for the same packet set and target versions.
        if (
                state == null ||
                !state.fingerprint.equals(fingerprint) ||
                state.nextMainVersion != nextMain ||
                state.nextPatchVersion != nextPatch
        ) {
            // Fresh state marks each requested packet pending with no archive or host. Because
            // keys are name:version, two packets with the same name and version share one entry.
            final LinkedHashMap<String, PacketState> seeded = new LinkedHashMap<>();
            for (final PacketSpec packet : packets) {
                final String key = buildPacketKey(packet.version, packet.name);
                seeded.put(
                        key,
                        new PacketState(
                                packet.name,
                                packet.version,
                                "pending",
                                null,
                                null,
                                Math.max(1, packet.totalFiles)
                        )
                );
            }
            state = new SyncState(
                    stateFile,
                    fingerprint,
                    nextMain,
                    nextPatch,
                    seeded
            );
        }
        final LinkedHashMap<String, PacketState> stateEntries = state.packets;
        final ArrayList<String> activePacketKeysList = new ArrayList<>(packets.size());
        for (final PacketSpec packet : packets) {
            activePacketKeysList.add(buildPacketKey(packet.version, packet.name));
        }
        final Set<String> activePacketKeys = CollectionsKt.toSet(activePacketKeysList);
        // Reconciles the map with the current request. Entries for packets no longer requested are
        // dropped, missing ones are added as pending, and kept entries keep their insertion order.
        stateEntries.keySet().retainAll(activePacketKeys);
        for (final PacketSpec packet : packets) {
            final String key = buildPacketKey(packet.version, packet.name);
            if (!stateEntries.containsKey(key)) {
                stateEntries.put(
                        key,
                        new PacketState(
                                packet.name,
                                packet.version,
                                "pending",
                                null,
                                null,
                                Math.max(1, packet.totalFiles)
                        )
                );
            }
        }
        // Saving now writes the reconciled state, so a crash before any packet finishes still
        // leaves a file whose fingerprint matches this request.
        saveState(state);
        // Totals use mutable boxes because the progress listeners receive these same boxes and see
        // later adjustments. The target is the sum of each packet's file count, and already
        // extracted packets count as done: packets of 10 and 30 files, with the first extracted,
        // give 10 of 40.
        final IntBox totalTargetFiles = new IntBox();
        final IntBox initialExtractedFiles = new IntBox();
        for (final PacketSpec packet : packets) {
            final String key = buildPacketKey(packet.version, packet.name);
            PacketState entry = stateEntries.get(key);
            if (entry == null) {
                entry = registerPacket(state, packet, getCacheZipFile(packet).getAbsolutePath());
            }
            entry.totalFiles = Math.max(1, entry.totalFiles);
            totalTargetFiles.value += entry.totalFiles;
            if (entry.phase.equals("extracted")) {
                initialExtractedFiles.value += entry.totalFiles;
            }
        }
        // Clamped to at least 1 so the queued status never reports a total of zero.
        totalTargetFiles.value = Math.max(1, totalTargetFiles.value);
        // The queued status carries the extracted and total file counts computed above.
        syncStates.put(
                syncId,
            new SyncStatus(syncId,
                    "queued",
                    null,
                    0,
                    null,
                    0L,
                    0L,
                    0,
                    1,
                    initialExtractedFiles.value,
                    totalTargetFiles.value,
                    null)
        );
        // Packets are processed strictly in request order. Each unextracted one moves from pending
        // to downloaded to extracted, and the state is saved after every transition.
        for (final PacketSpec packet : packets) {
            checkCancelled();
            final String logicalPacketKey = buildPacketKey(packet.version, packet.name);
            PacketState packetState = stateEntries.get(logicalPacketKey);
            if (packetState == null) {
                packetState = registerPacket(state, packet, getCacheZipFile(packet).getAbsolutePath());
            }
            final IntBox packetFiles = new IntBox();
            packetFiles.value = Math.max(1, packetState.totalFiles);
            // The archive path is derived from name and version in the cache directory, so a
            // resumed run finds the same file. It is recorded in the state before any download
            // starts.
            final File zipFile = getCacheZipFile(packet);
            packetState.zipPath = zipFile.getAbsolutePath();
            packetState.totalFiles = packetFiles.value;
            stateEntries.put(logicalPacketKey, packetState);
            saveState(state);
            // Already extracted packets are skipped. A leftover archive from a run that stopped
            // between marking extracted and deleting the zip is removed here.
            if (packetState.phase.equals("extracted")) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                continue;
            }
            // Holds the current host in a box shared with the progress listeners, so they see each
            // candidate's host as it changes; it starts from the saved host.
            final ObjectBox activeHost = new ObjectBox(0);
            activeHost.value = packetState.host;
            // A previously downloaded archive is reused if it still opens and has entries.
            boolean downloadReady = false;
            if (packetState.phase.equals("downloaded") && zipFile.exists() && zipFile.length() > 0L) {
                try {
                    downloadReady = (countZipEntries(zipFile) > 0);
                } catch (final Exception ignored) {
                }
            }
            // Otherwise any partial or unreadable archive is removed and the packet is reset to
            // pending before downloading, so a crash mid-download is not mistaken for a finished
            // archive.
            if (!downloadReady) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                packetState.phase = "pending";
                packetState.host = null;
                packetState.zipPath = zipFile.getAbsolutePath();
                stateEntries.put(
                        logicalPacketKey,
                        packetState
                );
                saveState(state);
                Throwable lastError = null;
                // Candidates are tried in order until one download succeeds.
                for (final DownloadCandidate candidate : packet.candidates) {
                    checkCancelled();
                    try {
                        activeHost.value = candidate.host;
                        final CounterBox currentBaseFiles = new CounterBox();
                        final CounterBox currentDownloadedFiles = new CounterBox();
                        final IntBox lastLoggedDownloadedFile = new IntBox();
                        lastLoggedDownloadedFile.value = -1;
                        // Each attempt gets a new listener with fresh per-attempt counters,
                        // together with the shared totals and host box.
                        final DownloadProgressListener downloadProgressListener = new DownloadProgressListener(currentDownloadedFiles, currentBaseFiles, request, packet, activeHost, packetFiles, initialExtractedFiles, totalTargetFiles, this, lastLoggedDownloadedFile);
                        downloadFile(candidate.url, zipFile, downloadProgressListener);
                        // The real file count comes from the archive, with a floor of 1. When it
                        // differs from the expected count, the overall target moves by the
                        // difference: expected 1, an archive of 40 files and a target of 10 give a
                        // new target of 49.
                        int archiveEntries = countZipEntries(zipFile);
                        if (archiveEntries < 1) {
                            archiveEntries = 1;
                        }
                        if (archiveEntries != packetFiles.value) {
                            final int delta = archiveEntries - packetFiles.value;
                            totalTargetFiles.value = Math.max(1, totalTargetFiles.value + delta);
                            packetFiles.value = archiveEntries;
                        }
                        packetState.totalFiles = packetFiles.value;
                        packetState.phase = "downloaded";
                        packetState.host = (String) activeHost.value;
                        packetState.zipPath = zipFile.getAbsolutePath();
                        stateEntries.put(logicalPacketKey, packetState);
                        saveState(state);
                        downloadReady = true;
                        break;
                    } catch (final Exception e) {
                        // Any failure, including an HTTP error or a stall, deletes the partial
                        // archive and resets the packet to pending before the next candidate. An
                        // InterruptedIOException from checkCancelled is caught here too, and the
                        // next candidate's checkCancelled then throws again.
                        lastError = e;
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                        packetState.phase = "pending";
                        packetState.host = null;
                        stateEntries.put(
                                logicalPacketKey,
                                packetState
                        );
                        saveState(state);
                    }
                }
                // When every candidate failed, the last error's message is reused. After a cancel
                // on the last candidate that message is THREAD_INTERRUPTED, which isInterruption
                // still recognizes through its message check.
                if (!downloadReady) {
                    throw new IllegalStateException(
                            (lastError != null && lastError.getMessage() != null) ? lastError.getMessage() : "Download pacchetto fallito"
                    );
                }
            }
            if (!downloadReady) {
                throw new IllegalStateException("Archivio non pronto per estrazione");
            }
            checkCancelled();
            // Recounted here for both fresh and resumed archives, with the same floor and target
            // adjustment as after a download, so the totals are correct before extraction starts.
            int archiveEntries = countZipEntries(zipFile);
            if (archiveEntries < 1) {
                archiveEntries = 1;
            }
            if (archiveEntries != packetFiles.value) {
                final int delta = archiveEntries - packetFiles.value;
                totalTargetFiles.value = Math.max(1, totalTargetFiles.value + delta);
                packetFiles.value = archiveEntries;
            }
            packetState.totalFiles = packetFiles.value;
            packetState.phase = "downloaded";
            packetState.host = (String) activeHost.value;
            packetState.zipPath = zipFile.getAbsolutePath();
            stateEntries.put(logicalPacketKey, packetState);
            saveState(state);
            final NotificationManager manager = getSystemService(NotificationManager.class);
            // No extracting notification is posted once a cancel is requested, so a notification
            // cleared by onTaskRemoved does not reappear.
            if (!cancelRequested.get()) {
                manager.notify(
                        884441,
                        buildProgressNotification(
                                notificationTitle,
                                request.notificationExtracting + " (" + packet.label + ")",
                                0,
                                packetFiles.value,
                                false
                        )
                );
            }
            final ExtractProgressListener extractProgressListener = new ExtractProgressListener(request, packet, activeHost, packetFiles, initialExtractedFiles, totalTargetFiles, this, manager);
            checkCancelled();
            try (final FileInputStream fis = new FileInputStream(zipFile);
                 final BufferedInputStream bis = new BufferedInputStream(fis);
                 final ZipInputStream zis = new ZipInputStream(bis)) {
                // Counts only file entries, matching countZipEntries on the same archive, so the
                // listener's count runs from 1 up to packetFiles.
                int extractedCount = 0;
                ZipEntry zipEntry = zis.getNextEntry();
                while (zipEntry != null) {
                    checkCancelled();
                    // Every entry path is checked against the runtime root before anything is
                    // created or written.
                    final File targetFile = resolveZipEntry(runtimeRoot, zipEntry);
                    if (zipEntry.isDirectory()) {
                        if (!targetFile.exists()) {
                            targetFile.mkdirs();
                        }
                    } else {
                        final File parent = targetFile.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        // Existing files at the target path are overwritten, and the entry is
                        // copied through an 8 KiB buffer until the entry ends.
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                            final byte[] buffer = new byte[8192];
                            int read;
                            int consecutiveZeroReads = 0;
                            while (true) {
                                checkCancelled();
                                read = zis.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                // A zero-byte read makes no progress; more than 200 in a row end
                                // extraction with an error instead of looping forever.
                                if (read == 0) {
                                    consecutiveZeroReads++;
                                    if (consecutiveZeroReads > 200) {
                                        throw new IllegalStateException(
                                                "Zip extraction stalled on entry " + zipEntry.getName()
                                        );
                                    }
                                    continue;
                                }
                                consecutiveZeroReads = 0;
                                bos.write(buffer, 0, read);
                            }
                            bos.flush();
                        }
                        extractedCount++;
                        checkCancelled();
                        // Reported after each file entry; directory entries do not advance the
                        // count.
                        extractProgressListener.invoke(extractedCount);
                    }
                    zis.closeEntry();
                    zipEntry = zis.getNextEntry();
                }
            }
            // Adds this packet to the running base of extracted files, so progress for the
            // following packets starts after it.
            initialExtractedFiles.value += packetFiles.value;
            checkCancelled();
            // The packet is marked extracted and saved before its archive is deleted. If the
            // process dies in between, the next run skips the packet and removes the leftover zip.
            packetState.phase = "extracted";
            packetState.totalFiles = packetFiles.value;
            packetState.zipPath = null;
            stateEntries.put(logicalPacketKey, packetState);
            saveState(state);
            if (zipFile.exists()) {
                zipFile.delete();
            }
        }
        checkCancelled();
        final int applyFinalTarget = totalTargetFiles.value;
        // Reports the apply stage with the extracted count equal to the target, since every packet
        // is done at this point.
        syncStates.put(
                syncId,
            new SyncStatus(syncId,
                    "applying_versions",
                    null,
                    0,
                    null,
                    0L,
                    0L,
                    1,
                    1,
                    applyFinalTarget,
                    applyFinalTarget,
                    null)
        );
        checkCancelled();
        final String versionsPathRaw = request.versionsFilePath;
        final String versionsPath = StringsKt.startsWith(versionsPathRaw, "file://", false) ? StringsKt.removePrefix(versionsPathRaw, "file://") : versionsPathRaw;
        final File versionsFile = new File(versionsPath);
        final File parentDirectory = versionsFile.getParentFile();
        if (parentDirectory != null && !parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }
        // The versions file is written only after every packet is extracted, so a sync that fails
        // part way leaves it unchanged. When written, it is replaced entirely by the two target
        // versions.
        final JSONObject versionsJson = new JSONObject();
        versionsJson.put("mainVersion", nextMain);
        versionsJson.put("patchVersion", nextPatch);
        FilesKt.writeText(versionsFile, versionsJson.toString(), Charsets.UTF_8);
        checkCancelled();
        // Deleting the state file after the versions are written makes the next sync start fresh.
        // A crash before this point keeps a state with every packet extracted, so the next run
        // only redoes the version write.
        final File sf = getStateFile(request);
        if (sf.exists()) sf.delete();
        final int readyTarget = totalTargetFiles.value;
        syncStates.put(
                syncId,
            new SyncStatus(
                        syncId,
                        "completed",
                        null,
                        0,
                        null,
                        0L,
                        0L,
                        1,
                        1,
                        readyTarget,
                        readyTarget,
                        null
                )
        );
        final NotificationManager manager = getSystemService(NotificationManager.class);
        // Leaves the foreground before cancelling the progress notifications, then posts the ready
        // notification unless a cancel arrived meanwhile.
        stopForeground(STOP_FOREGROUND_REMOVE);
        manager.cancel(884441);
        manager.cancel(884440);
        if (!cancelRequested.get()) {
            manager.notify(
                884442,
                    buildReadyNotification(
                            request.notificationReadyTitle,
                            request.notificationReadyText
                    )
            );
        }
    }

    /**
     * Adds a pending entry for the packet under its name:version key with the given archive path,
     * then saves the whole state immediately.
     */
    public static PacketState registerPacket(
            final SyncState syncState,
            final PacketSpec packet,
            final String tempZipPath
    ) throws IOException, JSONException {
        final String key = buildPacketKey(packet.version, packet.name);
        final PacketState state = new PacketState(
                packet.name,
                packet.version,
                "pending",
                tempZipPath,
                null,
                Math.max(1, packet.totalFiles)
        );
        syncState.packets.put(key, state);
        saveState(syncState);
        return state;
    }

    /**
     * Key format is name:version, so packet "maps" at version 3 gives "maps:3". The same function
     * builds keys for the in-memory map and for restored entries, so the two always match.
     */
    public static String buildPacketKey(
            final int version,
            final String packet
    ) {
        return packet + ":" + version;
    }

    /**
     * Streams sourceUrl into destination, overwriting it, through 1 MiB buffers. Any status
     * outside 200–299 throws an IllegalStateException such as "HTTP 404", which runSync treats as
     * a failed candidate. contentLength is -1 when the server sends no length, and then only the
     * size and time thresholds trigger progress calls. The finally block disconnects the
     * connection whether the download succeeds or throws.
     */
    public final void downloadFile(
            final String sourceUrl,
            final File destination,
            final DownloadProgressListener onProgress
    ) throws IOException {
        checkCancelled();
        final URL url = new URL(sourceUrl);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(true);
        // Connecting and reading each time out after 30 seconds, so a silent server raises an
        // exception instead of blocking the worker.
        conn.setConnectTimeout(30_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("User-Agent", "Wget/1.21.1");
        try {
            conn.connect();
            final int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            final long contentLength = conn.getContentLengthLong();
            try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream(), 1024 * 1024);
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination), 1024 * 1024)) {
                // With a 1 MiB buffer, a single read larger than 512 KiB already crosses the size
                // threshold and produces a progress call on its own.
                final byte[] buffer = new byte[1024 * 1024];
                int read;
                long downloaded = 0L;
                long lastNotifiedBytes = 0L;
                long lastNotifyAtMs = System.currentTimeMillis();
                int consecutiveZeroReads = 0;
                while (true) {
                    checkCancelled();
                    read = in.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        consecutiveZeroReads++;
                        // Zero-byte reads are counted, and more than 200 in a row abort the
                        // download as stalled.
                        if (consecutiveZeroReads > 200) {
                            throw new IllegalStateException(
                                    "Download stream stalled"
                            );
                        }
                        continue;
                    }
                    consecutiveZeroReads = 0;
                    out.write(buffer, 0, read);
                    downloaded += read;
                    final long now = System.currentTimeMillis();
                    // Progress is reported at most every 512 KiB or 250 ms, and once at the end.
                    if (
                            (contentLength > 0L && downloaded >= contentLength) ||
                            (downloaded - lastNotifiedBytes) >= 512 * 1024 ||
                            (now - lastNotifyAtMs) >= 250
                    ) {
                        onProgress.invoke(
                                downloaded,
                                contentLength
                        );
                        lastNotifiedBytes = downloaded;
                        lastNotifyAtMs = now;
                    }
                }
                out.flush();
                // Sends a final update when the last bytes fell inside a throttle window, so the
                // listener ends with the full byte count.
                if (downloaded != lastNotifiedBytes) {
                    onProgress.invoke(
                            downloaded,
                            contentLength
                    );
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Counts file entries by reading the archive sequentially and skipping directories. runSync
     * uses the count both to validate a reused archive, which must have more than 0 entries, and
     * as the packet's file total.
     */
    public final int countZipEntries(
        final File zipFile
    ) throws IOException {
        checkCancelled();
        int count = 0;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                checkCancelled();
                if (!entry.isDirectory()) count++;
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
        }
        return count;
    }

    /**
     * Places bootstrap-sync-state.json beside the versions file. When the versions path has no
     * parent, such as a bare "versions.json", it uses filesDir/bootstrap instead, creating the
     * directory if needed.
     */
    public final File getStateFile(
            final SyncRequest request
    ) {
        final String versionsPathRaw = request.versionsFilePath;
        final String versionsPath =
                StringsKt.startsWith(versionsPathRaw, "file://", false) ? StringsKt.removePrefix(versionsPathRaw, "file://") : versionsPathRaw;
        final File versionsFile =
                new File(versionsPath);
        final File parent =
                versionsFile.getParentFile();
        final File stateDir = (parent != null) ? parent : new File(getFilesDir(), "bootstrap");
        if (!stateDir.exists()) stateDir.mkdirs();
        return new File(
                stateDir,
                "bootstrap-sync-state.json"
        );
    }

    /**
     * Rewrites the whole state file on every call as schema version 1. Null zipPath and host are
     * written as JSON null, which the loader in runSync reads back as null, and packetTotalFiles
     * is floored at 1.
     */
    public static void saveState(
            final SyncState state
    ) throws IOException, JSONException {
        final JSONObject root = new JSONObject();
        root.put(
                "schemaVersion",
                1
        );
        root.put(
                "packetsFingerprint",
            state.fingerprint
        );
        root.put(
                "nextMainVersion",
            state.nextMainVersion
        );
        root.put(
                "nextPatchVersion",
            state.nextPatchVersion
        );
        final JSONArray packets = new JSONArray();
        for (final PacketState entry : state.packets.values()) {
            final JSONObject item = new JSONObject();
            item.put(
                    "packet",
                    entry.packet
            );
            item.put(
                    "version",
                    entry.version
            );
            item.put(
                    "phase",
                    entry.phase
            );
            if (entry.zipPath == null) {
                item.put(
                        "zipPath",
                        JSONObject.NULL
                );
            } else {
                item.put(
                        "zipPath",
                        entry.zipPath
                );
            }
            if (entry.host == null) {
                item.put(
                        "host",
                        JSONObject.NULL
                );
            } else {
                item.put(
                        "host",
                        entry.host
                );
            }
            item.put(
                    "packetTotalFiles",
                    Math.max(
                            1,
                            entry.totalFiles
                    )
            );
            packets.put(item);
        }
        root.put(
                "packets",
                packets
        );
        final File parent =
                state.file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        FilesKt.writeText(
                state.file,
                root.toString(),
                Charsets.UTF_8
        );
    }

    /**
     * Archive path in the app cache directory: packet "maps" at version 3 gives
     * bootstrap-maps-v3.zip, so the same packet maps to the same file across runs.
     */
    public final File getCacheZipFile(
            final PacketSpec packet
    ) {
        return new File(
                getCacheDir(), "bootstrap-" + packet.name + "-v" + packet.version + ".zip"
        );
    }

    /**
     * Resolves an entry name under targetDir and compares canonical paths. The separator suffix
     * makes a sibling such as /data/games2 fail the prefix test for /data/games. An entry named
     * "../x" resolves to /data/x and is rejected with IllegalStateException.
     */
    public static File resolveZipEntry(
            final File targetDir,
            final ZipEntry entry
    ) throws IOException {
        final File outFile = new File(
                targetDir,
                entry.getName()
        );
        final String canonicalTarget =
                targetDir.getCanonicalPath();
        final String canonicalOut =
                outFile.getCanonicalPath();
        // Entries that would land outside the target directory are rejected.
        if (
            !(
                StringsKt.startsWith(
                        canonicalOut,
                        canonicalTarget + File.separator,
                        false
                ) || canonicalOut.equals(
                        canonicalTarget
                )
            )
        ) {
            throw new IllegalStateException("Zip entry fuori target");
        }
        return outFile;
    }
}
