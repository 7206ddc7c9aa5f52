/*
 * Runs one real sync and then a short game session, printing what happens instead of asserting it.
 * The sync is started through the service's start Intent, and the test waits for the worker. It
 * then prints the stored status and every active notification. Finally it builds the game module
 * and calls init, start, getStatus and stop through promises that print their outcome, with a
 * button press and a speed change in between.
 */
package com.pelnonor.ilmito;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.pelnonor.ilmito.libretro.BootstrapSyncService;
import com.pelnonor.ilmito.libretro.EasyRpgLibretroModule;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SyncStatus;

/**
 * Plays the host's part under Robolectric: Android starts the sync service with its Intent, then
 * React Native creates the game core module and calls its methods as JavaScript would. Input comes
 * from -D properties: packets (comma-separated zip URLs, one packet each), gamesRoot, savePath.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Defaults sit under target/example and are used when no -D property is given.
        final File gamesRoot = new File(System.getProperty("gamesRoot", "target/example/games"));
        final File saveDir = new File(System.getProperty("savePath", "target/example/saves"));
        saveDir.mkdirs();
        final JSONArray packets = new JSONArray();
        for (final String url : System.getProperty("packets", "").split(",")) {
            // Strips everything up to the last slash and a trailing .zip, so .../data/base.zip
            // names the packet base.
            final String name = url.replaceAll(".*/|\\.zip$", "");
            // Each packet gets version 1 and a single candidate with host mirror.
            packets.put(new JSONObject().put("packet", name).put("version", 1)
                    .put("candidates", new JSONArray().put(new JSONObject().put("host", "mirror").put("url", url))));
        }
        // The versions file goes in the folder above the games root.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BootstrapSyncService.class)
                .setAction("com.pelnonor.ilmito.libretro.BOOTSTRAP_SYNC_START")
                .putExtra("syncId", "example")
                .putExtra("runtimeGamesRootPath", gamesRoot.getAbsolutePath())
                .putExtra("versionsFilePath", new File(gamesRoot.getParentFile(), "versions.json").getAbsolutePath())
                .putExtra("packetsJson", packets.toString())
                .putExtra("nextMainVersion", 1)
                .putExtra("nextPatchVersion", 0);
        // Flags 0, start id 1; startCommand hands the Intent to the service, which runs the sync
        // on its executor.
        final BootstrapSyncService service =
                Robolectric.buildService(BootstrapSyncService.class, intent).create().startCommand(0, 1).get();
        // Waits, up to 10 minutes, for an empty task queued after the sync; like finish in the
        // service test, this assumes the executor runs its tasks one after another.
        service.executor.submit(() -> { }).get(10, TimeUnit.MINUTES);
        final SyncStatus status = BootstrapSyncService.syncStates.get("example");
        System.out.println("sync: " + status.phase + " files " + status.filesDone + "/" + status.filesTotal
                + (status.error == null ? "" : " error=" + status.error));
        // Lists what is left on screen, such as the ready notice after a completed sync.
        for (final StatusBarNotification shown
                : service.getSystemService(NotificationManager.class).getActiveNotifications()) {
            final Notification notification = shown.getNotification();
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        final EasyRpgLibretroModule module =
                new EasyRpgLibretroModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        final WritableMap params = Arguments.createMap();
        params.putString("gamePath", gamesRoot.getAbsolutePath());
        params.putString("savePath", saveDir.getAbsolutePath());
        call("init", promise -> module.init(params, promise));
        call("start", module::start);
        // These two return nothing through a promise, so they are called directly.
        module.setButtonState("a", true);
        module.setFastMultiplier(3);
        call("getStatus", module::getStatus);
        call("stop", module::stop);
    }

    /**
     * Outcomes are printed with the method name, never asserted, so a rejection does not fail the
     * run.
     */
    private static void call(final String method, final Consumer<Promise> call) {
        call.accept(new Promise() {
            @Override
            public void resolve(final Object value) {
                System.out.println(method + ": resolved " + value);
            }

            @Override
            public void reject(final String code, final String message) {
                System.out.println(method + ": rejected " + code + " " + message);
            }
        });
    }
}
