/*
 * Exercises BootstrapSyncService under Robolectric against a loopback HTTP server that serves zip
 * archives built in memory. Each test fills served and starts the service with an Intent from
 * request() and a chosen start id. It waits through finish() for the worker, then checks
 * syncStates, files unpacked below a temporary folder, the versions and state files, the
 * notifications by id, and the start id passed to stopSelf. syncStates and syncRunning are static,
 * so setUp resets them before every test.
 */
package com.pelnonor.ilmito.libretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.pelnonor.ilmito.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.SyncStatus;

@RunWith(RobolectricTestRunner.class)
public class BootstrapSyncServiceTest {

    /**
     * The only action the service accepts; refusedRequestsStopTheService shows that any other
     * stops it at once.
     */
    private static final String START = "com.pelnonor.ilmito.libretro.BOOTSTRAP_SYNC_START";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * URL path to archive bytes; concurrent because handler threads read it while a test writes
     * it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts every request, 404s included, so tests can tell whether a download was attempted or
     * skipped.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened once the slow archive starts flowing, so a test can stop the sync while a download is
     * under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private File gamesRoot;
    private File versionsFile;

    @Before
    public void setUp() throws IOException {
        // Static state outlives each service, so a stuck running flag or an old entry would leak
        // into the next test.
        BootstrapSyncService.syncStates.clear();
        BootstrapSyncService.syncRunning.set(false);
        gamesRoot = new File(temp.getRoot(), "games");
        versionsFile = new File(temp.getRoot(), "runtime/versions.json");
        // Port 0 lets the system pick a free port on the loopback address; packet() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets the slow response run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.zip")) {
                // Trickles bytes for up to 10 s, so the sync can be stopped midway.
                exchange.sendResponseHeaders(200, 1 << 20);
                slowStarted.countDown();
                try (OutputStream out = exchange.getResponseBody()) {
                    // 200 chunks of 256 bytes make 51,200 bytes, well short of the 1,048,576
                    // announced, so this archive never finishes downloading.
                    for (int i = 0; i < 200; i++) {
                        out.write(new byte[256]);
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException ignored) {
                }
                return;
            }
            // Unknown paths get a 404 with no body, which the sync reports as "HTTP 404".
            final byte[] body = served.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void syncDownloadsUnpacksWritesVersionsAndShowsReadyNotice() throws Exception {
        // Three files in all, two in base and one in patch, hence filesDone and filesTotal of 3.
        served.put("/base.zip", zip("Map0001.lmu", "map", "Music/theme.ogg", "ogg"));
        served.put("/patch.zip", zip("RPG_RT.ini", "ini"));
        final ServiceController<BootstrapSyncService> controller =
                start(request("s1", packet("base", 1, "/base.zip"), packet("patch", 2, "/patch.zip")), 7);
        final BootstrapSyncService service = controller.get();
        // The request sets no notificationTitle, so the foreground notice shows the service's
        // default title.
        assertEquals("Il Mito", title(shadowOf(service).getLastForegroundNotification()));

        final SyncStatus status = finish(service, "s1");

        assertEquals("completed", status.phase);
        assertEquals(3, status.filesDone);
        assertEquals(3, status.filesTotal);
        assertEquals("ogg", read(new File(gamesRoot, "Music/theme.ogg")));
        assertEquals("ini", read(new File(gamesRoot, "RPG_RT.ini")));
        final JSONObject versions = new JSONObject(read(versionsFile));
        // Taken from the request's nextMainVersion 3 and nextPatchVersion 7.
        assertEquals(3, versions.getInt("mainVersion"));
        assertEquals(7, versions.getInt("patchVersion"));
        // A completed sync deletes its resumable state.
        assertFalse(new File(versionsFile.getParentFile(), "bootstrap-sync-state.json").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The progress notice is gone, and the ready notice stays with the title from the request
        // and the default text.
        assertNull(notifications().getNotification(884441));
        final Notification ready = notifications().getNotification(884442);
        assertEquals("Pronto!", title(ready));
        assertEquals("Download completato", ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The start id given to startCommand is the one passed to stopSelf.
        assertEquals(7, shadowOf(service).getStopSelfId());
        assertFalse(BootstrapSyncService.syncRunning.get());
    }

    @Test
    public void failingCandidateFallsBackToTheNext() throws Exception {
        served.put("/mirror2/base.zip", zip("a.txt", "a"));
        final BootstrapSyncService service =
                start(request("s2", packet("base", 1, "/mirror1/base.zip", "/mirror2/base.zip")), 1).get();

        assertEquals("completed", finish(service, "s2").phase);
        // One failed request plus one download.
        assertEquals(2, requests.get());
        assertEquals("a", read(new File(gamesRoot, "a.txt")));
    }

    @Test
    public void resumeSkipsUnpackedPacketAndReusesDownloadedArchive() throws Exception {
        // Set up only to reach the cache folder, where the patch archive is placed under the name
        // the service looks for.
        final BootstrapSyncService service = Robolectric.setupService(BootstrapSyncService.class);
        Files.write(new File(service.getCacheDir(), "bootstrap-patch-v2.zip").toPath(), zip("p.txt", "p"));
        // Matches the request's packets and versions: base already extracted, patch downloaded but
        // not unpacked.
        writeState("base:1|patch:2", 3, "extracted", "downloaded");

        final BootstrapSyncService resumed =
                start(request("s3", packet("base", 1, "/base.zip"), packet("patch", 2, "/patch.zip")), 1).get();

        assertEquals("completed", finish(resumed, "s3").phase);
        // No request at all: base is skipped and patch is unpacked from the cached archive.
        assertEquals(0, requests.get());
        assertEquals("p", read(new File(gamesRoot, "p.txt")));
    }

    @Test
    public void stateForOtherVersionsOrPacketsIsDiscarded() throws Exception {
        served.put("/base.zip", zip("b.txt", "b"));
        // Same packet but nextMainVersion 2 instead of the request's 3, so the state is dropped
        // and base is downloaded again.
        writeState("base:1", 2, "extracted");
        BootstrapSyncService service = start(request("s4", packet("base", 1, "/base.zip")), 1).get();
        assertEquals("completed", finish(service, "s4").phase);
        assertEquals(1, requests.get());

        // Right versions but another packet set, so this state is dropped too and a second
        // download follows.
        writeState("other:1", 3, "extracted");
        service = start(request("s5", packet("base", 1, "/base.zip")), 1).get();
        assertEquals("completed", finish(service, "s5").phase);
        assertEquals(2, requests.get());
    }

    @Test
    public void refusedRequestsStopTheService() throws Exception {
        // Each refused request ends with stopSelf for its own start id and leaves syncStates
        // empty.
        final Intent wrongAction = request("r1", packet("base", 1, "/base.zip")).setAction("other");
        assertEquals(3, shadowOf(start(wrongAction, 3).get()).getStopSelfId());

        final Intent noPackets = request("r2", packet("base", 1, "/base.zip"));
        noPackets.removeExtra("packetsJson");
        assertEquals(4, shadowOf(start(noPackets, 4).get()).getStopSelfId());

        // A packet without candidates is refused like a missing packet list.
        final Intent noCandidates = request("r3", "{\"packet\":\"base\",\"version\":1}");
        assertEquals(5, shadowOf(start(noCandidates, 5).get()).getStopSelfId());
        assertTrue(BootstrapSyncService.syncStates.isEmpty());
        assertFalse(BootstrapSyncService.syncRunning.get());

        // Pretends another sync is running: the new one is recorded as failed with
        // SYNC_ALREADY_RUNNING and makes no request.
        BootstrapSyncService.syncRunning.set(true);
        final BootstrapSyncService second = start(request("r4", packet("base", 1, "/base.zip")), 6).get();
        assertEquals("failed", BootstrapSyncService.syncStates.get("r4").phase);
        assertEquals("SYNC_ALREADY_RUNNING", BootstrapSyncService.syncStates.get("r4").error);
        assertEquals(6, shadowOf(second).getStopSelfId());
        assertEquals(0, requests.get());
    }

    @Test
    public void failuresEndTheSyncWithTheirError() throws Exception {
        BootstrapSyncService service =
                start(request("f1", packet("base", 1, "/missing1.zip", "/missing2.zip")), 1).get();
        SyncStatus status = finish(service, "f1");
        assertEquals("failed", status.phase);
        // Both candidates fail; the stored error is the HTTP status text.
        assertEquals("HTTP 404", status.error);

        // An entry path climbing out of the games folder is refused, and nothing lands in the
        // temporary root.
        served.put("/evil.zip", zip("../outside.txt", "x"));
        service = start(request("f2", packet("evil", 1, "/evil.zip")), 1).get();
        status = finish(service, "f2");
        assertEquals("failed", status.phase);
        assertEquals("Zip entry fuori target", status.error);
        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
        assertFalse(BootstrapSyncService.syncRunning.get());
    }

    @Test
    public void interruptionEndsInterruptedWithTheNotice() throws Exception {
        // A slow download keeps the worker busy until the test interrupts it.
        final BootstrapSyncService service = start(request("i1", packet("big", 1, "/slow.zip")), 1).get();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // shutdownNow interrupts the worker without a cancel request, so the sync ends interrupted
        // and the interrupted notice appears with its default text.
        service.executor.shutdownNow();

        assertTrue(service.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals("interrupted", BootstrapSyncService.syncStates.get("i1").phase);
        assertEquals("Download interrotto",
                notifications().getNotification(884442).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(BootstrapSyncService.syncRunning.get());
    }

    @Test
    public void removingTheTaskOrDestroyingTheServiceCancelsAndClearsNotices() throws Exception {
        final BootstrapSyncService service = start(request("c1", packet("big", 1, "/slow.zip")), 1).get();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Removing the task cancels the sync: it ends interrupted, the service stops itself and no
        // notice is left, not even the interrupted one.
        service.onTaskRemoved(new Intent());
        assertTrue(service.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("interrupted", BootstrapSyncService.syncStates.get("c1").phase);
        assertEquals(0, notifications().size());

        final ServiceController<BootstrapSyncService> destroyed =
                start(request("c2", packet("big", 1, "/slow.zip")), 1);
        // While the download runs, one notice is shown.
        assertEquals(1, notifications().size());
        // Destroying the service also stops the worker and clears that notice.
        destroyed.destroy();
        assertTrue(destroyed.get().executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(0, notifications().size());
        assertFalse(BootstrapSyncService.syncRunning.get());
    }

    @Test
    public void notificationOpensMainActivity() throws Exception {
        final BootstrapSyncService service = Robolectric.setupService(BootstrapSyncService.class);
        // Progress notices carry a content intent that opens MainActivity.
        service.buildProgressNotification("t", "p", 1, 2, false).contentIntent.send();

        final Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The launched activity sets up and stays open.
        assertFalse(activity.isFinishing());
    }

    private ServiceController<BootstrapSyncService> start(final Intent intent, final int startId) {
        // create, then startCommand with flags 0; the controller gives access to the service and
        // to destroy.
        return Robolectric.buildService(BootstrapSyncService.class, intent).create().startCommand(0, startId);
    }

    /** Waits until the service's worker has run everything handed to it. */
    private static SyncStatus finish(final BootstrapSyncService service, final String syncId) throws Exception {
        // Returns once an empty task queued behind the sync has run, which assumes the executor
        // runs tasks one after another; waits at most 20 seconds.
        service.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        return BootstrapSyncService.syncStates.get(syncId);
    }

    private Intent request(final String syncId, final String... packets) {
        return new Intent(RuntimeEnvironment.getApplication(), BootstrapSyncService.class)
                .setAction(START)
                .putExtra("syncId", syncId)
                .putExtra("runtimeGamesRootPath", "file://" + gamesRoot.getPath())
                .putExtra("versionsFilePath", versionsFile.getPath())
                .putExtra("packetsJson", "[" + String.join(",", packets) + "]")
                .putExtra("nextMainVersion", 3)
                .putExtra("nextPatchVersion", 7)
                .putExtra("notificationReadyTitle", "Pronto!");
    }

    private String packet(final String name, final int version, final String... paths) {
        final StringBuilder candidates = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            candidates.append(i == 0 ? "" : ",").append("{\"host\":\"mirror").append(i)
                    .append("\",\"url\":\"http://127.0.0.1:").append(server.getAddress().getPort())
                    .append(paths[i]).append("\"}");
        }
        return "{\"packet\":\"" + name + "\",\"version\":" + version + ",\"candidates\":[" + candidates + "]}";
    }

    /** Writes a saved state whose packets, base:1 then patch:2, are in the given phases. */
    private void writeState(final String fingerprint, final int nextMain, final String... phases)
            throws Exception {
        final StringBuilder packets = new StringBuilder();
        final String[] names = {"base", "patch"};
        // Version i + 1 gives base 1 and patch 2; each packet counts one file.
        for (int i = 0; i < phases.length; i++) {
            packets.append(i == 0 ? "" : ",").append("{\"packet\":\"").append(names[i])
                    .append("\",\"version\":").append(i + 1).append(",\"phase\":\"").append(phases[i])
                    .append("\",\"packetTotalFiles\":1}");
        }
        final File stateFile = new File(versionsFile.getParentFile(), "bootstrap-sync-state.json");
        stateFile.getParentFile().mkdirs();
        // Schema 1 with nextPatchVersion fixed at 7, matching request(), so in these tests only
        // the fingerprint and nextMainVersion vary.
        Files.write(stateFile.toPath(), ("{\"schemaVersion\":1,\"packetsFingerprint\":\"" + fingerprint
                + "\",\"nextMainVersion\":" + nextMain + ",\"nextPatchVersion\":7,\"packets\":["
                + packets + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arguments alternate entry name and content, so zip("a.txt", "a") gives one entry holding a.
     */
    private static byte[] zip(final String... namesAndContents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String title(final Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Shadow of the app's NotificationManager, for lookups by id and counts.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }
}
