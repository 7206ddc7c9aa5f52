/*
 * Drives EasyRpgLibretroModule under Robolectric the way JavaScript would. Each module call gets a
 * Result promise, and the test reads its resolved value or its rejection code. Most checks read
 * getStatus, a space-separated key=value text that reports running, loaded, window, input, fast
 * speed and color state. Each test builds a fresh context and module over empty temporary game and
 * saves folders, and tearDown stops the module afterwards. Save events are read from the context's
 * recording event emitter after the main looper is idled.
 */
package com.pelnonor.ilmito.libretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasyRpgLibretroModuleTest {

    /**
     * TemporaryFolder deletes its folders after each test, so every test starts with empty game
     * and saves folders.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private ReactApplicationContext context;
    private EasyRpgLibretroModule module;
    private File gameDir;
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        // getJSModule on this context returns its recording emitter, which is where events() reads
        // what the module emitted.
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = new EasyRpgLibretroModule(context);
        gameDir = temp.newFolder("game");
        saveDir = temp.newFolder("saves");
    }

    @After
    public void tearDown() {
        // Stops the module whether or not the test started it, and ignores the answer.
        call(module::stop);
    }

    @Test
    public void statusNameAndConstantsAlsoWithoutNativeLibrary() {
        assertEquals("EasyRpgLibretroModule", module.getName());
        assertEquals("android", module.getConstants().get("platform"));
        // The pattern lets the core version and the middle fields vary, but it requires
        // nativeLoaded=true, which is the default in these tests.
        assertTrue(status().matches("running=0 loaded=0 window=0 core=EasyRPG Player .* probe=abis=.* nativeLoaded=true"));

        // nativeLoaded is static, so the finally block must restore it or every later test would
        // see the library as missing.
        EasyRpgLibretroModule.nativeLoaded = false;
        try {
            assertTrue(status().startsWith(
                    "running=0 loaded=0 window=0 core=EasyRPG Player coreVer=android-native-missing err=- probe="));
            assertEquals("E_LIBRETRO_NATIVE", init(gameDir, saveDir).code);
            assertEquals("E_LIBRETRO_NATIVE", call(module::start).code);
        } finally {
            EasyRpgLibretroModule.nativeLoaded = true;
        }
    }

    @Test
    public void initThenStartRunsTheCoreWithAudioAndSaveObserver() {
        assertTrue(init(gameDir, saveDir).resolved);
        assertTrue(status().contains("loaded=1"));
        assertTrue(status().contains("debug=1"));
        // A successful init sets the observed save path to the absolute path of the save folder.
        assertEquals(saveDir.getAbsolutePath(), module.observedSavePath);

        assertTrue(call(module::start).resolved);

        assertTrue(status().contains("running=1"));
        assertTrue(EasyRpgLibretroModule.runtimeAcceptingInput);
        assertTrue(audioPumpAlive());
        // audioFrames changes only after the audio pump has run, so this polls for up to 5 s
        // instead of checking once.
        await(() -> !status().contains("audioFrames=0"));
    }

    @Test
    public void refusedCallsRejectWithTheirCodes() {
        // The "missing" folder is never created, so init rejects, and its message names the bad
        // path.
        final Result badInit = init(new File(temp.getRoot(), "missing"), saveDir);
        assertEquals("E_LIBRETRO_INIT", badInit.code);
        assertTrue(badInit.message.contains("missing"));
        assertEquals("E_LIBRETRO_START", call(module::start).code);
        assertFalse(EasyRpgLibretroModule.runtimeAcceptingInput);
        assertEquals("E_REFRESH_SAVE", call(module::refreshSaveCache).code);
        // After the failed init, the observed save path stays empty.
        assertEquals("", module.observedSavePath);
    }

    @Test
    public void inputReachesTheCoreByLibretroId() {
        // Traced through status: "a" and "l1" show as ids 8 and 10, "turbo" adds no id, key 65 is
        // listed and key -1 is not, and the two analog calls give analog=2.
        module.setButtonState("a", true);
        module.setButtonState("l1", true);
        module.setButtonState("turbo", true);
        module.setKeyboardKey(65, true);
        module.setKeyboardKey(-1, true);
        module.nativeSetButtonAnalog(3, 0.5f);
        module.nativeSetAnalogAxis(1, 0, -1.0f);
        assertTrue(status().contains("buttons=8,10 keys=65 analog=2"));

        module.setButtonState("a", false);
        // The trailing space keeps "buttons=10" from matching a longer list such as "buttons=100".
        assertTrue(status().contains("buttons=10 "));
        EasyRpgLibretroModule.Companion.clearAllInputStates();
        assertTrue(status().contains("buttons=- "));
        // Releases key 65 explicitly, so no key is left held when the test ends.
        module.setKeyboardKey(65, false);
    }

    @Test
    public void fastMultipliersCombineAndClamp() {
        // Traced: a multiplier of 50 is clamped to 20. With 4, a preferred 3 and the hardware key
        // held, status gives 4. Setting 0 gives 3, preferred 1 gives 2, and releasing the hardware
        // key gives 1.
        module.setFastMultiplier(50);
        assertTrue(status().contains("fast=20 "));
        module.setFastMultiplier(4);
        module.setPreferredFastMultiplier(3);
        assertTrue(module.setHardwareFastPressed(true));
        assertTrue(status().contains("fast=4 "));
        module.setFastMultiplier(0);
        assertTrue(status().contains("fast=3 "));
        module.setPreferredFastMultiplier(1);
        assertTrue(status().contains("fast=2 "));
        module.setHardwareFastPressed(false);
        assertTrue(status().contains("fast=1 "));
    }

    @Test
    public void colorModeAndSurfaceReachTheCore() {
        module.setColorMode(2);
        // SurfaceTexture(0) backs a Surface that Robolectric can build without a GL context.
        module.nativeAttachSurface(new Surface(new SurfaceTexture(0)));
        assertTrue(status().contains("window=1 "));
        assertTrue(status().contains("color=2 "));
        module.nativeDetachSurface();
        assertTrue(status().contains("window=0 "));
        // Sets the color mode back to 0 so later tests are not affected.
        module.setColorMode(0);
    }

    @Test
    public void pauseResumeStopAndInvalidate() {
        init(gameDir, saveDir);
        call(module::start);
        module.setButtonState("start", true);
        // lastSurface is static; setting it lets resume attach a window, which shows as window=1
        // after the resume below.
        EasyRpgLibretroModule.lastSurface = new Surface(new SurfaceTexture(0));

        // Pausing keeps the game loaded but stops running. It also clears held buttons, stops
        // accepting input and ends the audio pump thread.
        assertTrue(call(module::pauseForBackground).resolved);
        assertTrue(status().contains("running=0 loaded=1"));
        assertTrue(status().contains("buttons=- "));
        assertFalse(EasyRpgLibretroModule.runtimeAcceptingInput);
        assertFalse(audioPumpAlive());

        assertTrue(call(module::resumeAfterForeground).resolved);
        assertTrue(status().contains("running=1 loaded=1 window=1"));
        assertTrue(EasyRpgLibretroModule.runtimeAcceptingInput);
        assertTrue(audioPumpAlive());

        // invalidate stops input and audio and clears the observed save path, yet stop still
        // resolves afterwards and unloads the game.
        module.invalidate();
        assertFalse(EasyRpgLibretroModule.runtimeAcceptingInput);
        assertFalse(audioPumpAlive());
        assertEquals("", module.observedSavePath);

        assertTrue(call(module::stop).resolved);
        assertTrue(status().startsWith("running=0 loaded=0"));
        module.nativeDetachSurface();
        EasyRpgLibretroModule.lastSurface = null;
    }

    @Test
    public void newOrChangedSaveEmitsOneEvent() throws Exception {
        // Save01 exists before the cache refresh, so only Save02 counts as new; notes.txt does not
        // match the save name pattern.
        Files.write(new File(saveDir, "Save01.lsd").toPath(), new byte[] {1});
        init(gameDir, saveDir);
        assertTrue(call(module::refreshSaveCache).resolved);

        Files.write(new File(saveDir, "Save02.lsd").toPath(), new byte[] {1, 2});
        Files.write(new File(saveDir, "notes.txt").toPath(), new byte[] {1});
        await(() -> !events().isEmpty());
        // Waits, then idles the looper again, so a late duplicate event would show up before the
        // count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events().size());
        assertEquals("EasyRpgLibretroSaveEvent", events().get(0).getKey());
        assertEquals("Save02.lsd", ((ReadableMap) events().get(0).getValue()).getString("slot"));

        final File otherDir = temp.newFolder("other");
        Files.write(new File(otherDir, "Save05.lsd").toPath(), new byte[] {5});
        // Pointing the observed path at another folder and scanning reports that folder's Save05
        // as a new save.
        module.observedSavePath = otherDir.getAbsolutePath();
        assertTrue(call(module::scanSaveDirectory).resolved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events().size());
        assertEquals("Save05.lsd", ((ReadableMap) events().get(1).getValue()).getString("slot"));
    }

    @Test
    public void saveFileNamesAndParentFallback() throws Exception {
        // Accepted names are "save", at least one digit, then ".lsd", in any letter case, with
        // nothing after the extension.
        assertTrue(module.isSaveFile("Save01.lsd"));
        assertTrue(module.isSaveFile("save3.LSD"));
        assertFalse(module.isSaveFile("Save.lsd"));
        assertFalse(module.isSaveFile("SaveA.lsd"));
        assertFalse(module.isSaveFile("Save01.lsd.bak"));

        Files.write(new File(saveDir, "Save01.lsd").toPath(), new byte[] {1});
        final File child = new File(saveDir, "slot");
        assertTrue(child.mkdir());
        assertTrue(init(gameDir, "file://" + child.getPath() + "/").resolved);
        assertEquals(saveDir.getAbsolutePath(), module.observedSavePath);
    }

    private Result init(final File game, final File save) {
        return init(game, save.getPath());
    }

    private Result init(final File game, final String savePath) {
        final WritableMap params = Arguments.createMap();
        params.putString("gamePath", game.getPath());
        params.putString("savePath", savePath);
        // Every init in these tests sets debugMode, which is why status shows debug=1.
        params.putBoolean("debugMode", true);
        return call(promise -> module.init(params, promise));
    }

    private String status() {
        return (String) call(module::getStatus).value;
    }

    private List<Map.Entry<String, Object>> events() {
        // The cast holds only because getJSModule hands back the context's RecordingEventEmitter.
        return ((ReactApplicationContext.RecordingEventEmitter)
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).events;
    }

    private static boolean audioPumpAlive() {
        // The audio pump is found by thread name among all threads the JVM knows of.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("EasyRpgAudioPump") && thread.isAlive());
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    private static void await(final BooleanSupplier condition) {
        // Each pass idles the main looper and then sleeps 20 ms, so there are at most about 250
        // passes before the 5 s deadline fails the test.
        final long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                // An interrupt turns into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Result is read as soon as accept returns, so a call that answered later would look
     * unresolved, with a null code.
     */
    private static Result call(final Consumer<Promise> method) {
        final Result result = new Result();
        method.accept(result);
        return result;
    }

    /** The answer to one call, as JavaScript would get it. */
    private static final class Result implements Promise {
        /**
         * resolved stays false on a rejection, and code and message stay null on success.
         */
        boolean resolved;
        Object value;
        String code;
        String message;

        @Override
        public void resolve(final Object value) {
            resolved = true;
            this.value = value;
        }

        @Override
        public void reject(final String code, final String message) {
            this.code = code;
            this.message = message;
        }
    }
}
