/*
 * Bridges a native EasyRPG libretro player to React Native: JS calls init to load a game and start
 * watching its save folder, then start to reset input and begin audio, with pause, resume and stop
 * controlling the same native session. A background pump thread pulls 16-bit stereo PCM from the
 * native side and feeds an AudioTrack, and the fast-forward state decides how much audio it reads
 * and when it must resync. The fast-forward speed is the larger of a JS-set multiplier and a
 * hardware-button multiplier. Save detection compares size and modification time per save file and
 * emits a JS event for each change. Companion fields hold the library load result and static flags
 * read outside this class.
 */
package com.pelnonor.ilmito.libretro

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.FileObserver
import android.util.Log
import android.view.Surface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import kotlin.math.max
import unnamed.SaveFileObserver

/**
 * Every native call first checks nativeLoaded, because the companion's library load may have
 * failed and an external call would then throw UnsatisfiedLinkError.
 */
class EasyRpgLibretroModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Pump thread and track exist only between startAudioPump and stopAudioPump; both are null
   * otherwise.
   */
  private var audioThread: Thread? = null
  private var audioTrack: AudioTrack? = null

  /**
   * Loop condition of the pump thread; it also stops startAudioPump from starting a second pump
   * while one runs.
   */
  @Volatile
  private var audioRunning = false
  /**
   * Speed chosen from JS, kept in 1..20 by setFastMultiplier.
   */
  @Volatile
  private var manualFastMultiplier = 1
  /**
   * Speed used only while hardwareFastPressed is true; kept in 2..20.
   */
  @Volatile
  private var preferredHardwareFastMultiplier = 3
  @Volatile
  private var hardwareFastPressed = false
  /**
   * True while the effective multiplier is above 1; the pump reads it to choose how much audio to
   * pull.
   */
  @Volatile
  private var fastForwardActive = false
  /**
   * Set on a normal/fast switch or a pump start, and cleared by the pump thread after it flushes
   * once.
   */
  @Volatile
  private var pendingAudioResync = false

  private var saveObserver: FileObserver? = null
  /**
   * Blank means no directory is being watched; scanSaveDirectory uses this to decide whether to
   * scan.
   */
  @JvmField
  var observedSavePath: String = ""
  /**
   * File name to (length, lastModified); this is the baseline that handleSavePathScan compares
   * against.
   */
  private var saveFingerprints: MutableMap<String, Pair<Long, Long>> = mutableMapOf()

  init {
    // The most recently built module becomes the target of the static clearAllInputStates.
    currentInstance = this
  }

  override fun getName(): String = "EasyRpgLibretroModule"

  /**
   * Empty on purpose: the JS event emitter calls it, and save events are sent whether or not
   * anything was registered.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  override fun getConstants(): Map<String, Any> =
    mapOf(
      "platform" to "android",
    )

  @ReactMethod
  fun getStatus(promise: Promise) {
    // Built before the branch so both the missing-library and the native status strings end with
    // the same diagnostics.
    val probe = buildProbe()
    if (!nativeLoaded) {
      // Mirrors the native key=value status shape with running and loaded set to 0, plus the load
      // error.
      promise.resolve(
        "running=0 loaded=0 window=0 core=EasyRPG Player coreVer=android-native-missing err=${nativeLoadError ?: "-"} probe=$probe",
      )
      return
    }
    promise.resolve("${nativeGetStatus()} probe=$probe")
  }

  @ReactMethod
  fun init(params: ReadableMap, promise: Promise) {
    Log.i(TAG, "init ${buildProbe()}")
    if (!nativeLoaded) {
      promise.reject(
        "E_LIBRETRO_NATIVE",
        "bridge nativo Android non caricato: ${nativeLoadError ?: "-"}",
      )
      return
    }
    // Stops the old pump first, so no thread calls nativeReadAudio while the core is
    // re-initialized.
    stopAudioPump()
    // A missing key and a null value both become an empty string.
    val gamePath = if (params.hasKey("gamePath")) params.getString("gamePath") ?: "" else ""
    val savePath = if (params.hasKey("savePath")) params.getString("savePath") ?: "" else ""
    val corePath = if (params.hasKey("corePath")) params.getString("corePath") ?: "" else ""
    // Set before nativeInit, so the flag is already in place when init runs.
    nativeSetDebugMode(params.hasKey("debugMode") && params.getBoolean("debugMode"))
    // A null result means success; any string is an error message passed on to JS.
    val initError = nativeInit(gamePath, savePath, corePath)
    if (initError != null) {
      promise.reject("E_LIBRETRO_INIT", initError)
      return
    }
    // The observer starts only after a successful init, and it may watch the parent folder (see
    // resolveObservedSavePath).
    startSaveObserver(savePath)
    promise.resolve(null)
  }

  override fun invalidate() {
    // Input is turned off first, then held buttons are released, before the observer and audio are
    // torn down.
    runtimeAcceptingInput = false
    clearAllInputStates()
    stopSaveObserver()
    stopAudioPump()
    super.invalidate()
  }

  @ReactMethod
  fun scanSaveDirectory(promise: Promise) {
    if (observedSavePath.isBlank()) {
      promise.resolve(null)
      return
    }
    try {
      // The scan is posted to the UI queue thread, so the promise resolves before the scan runs,
      // and scan errors are only logged.
      reactApplicationContext.runOnUiQueueThread(Runnable {
        try {
          handleSavePathScan(observedSavePath)
        } catch (e: Throwable) {
          Log.w(TAG, "scanSaveDirectory failed: ${e.message}")
        }
      })
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("E_SCAN_SAVE", t.message ?: "scan-failed")
    }
  }

  @ReactMethod
  fun refreshSaveCache(promise: Promise) {
    if (!nativeLoaded) {
      promise.reject(
        "E_REFRESH_SAVE_NATIVE",
        "bridge nativo Android non caricato: ${nativeLoadError ?: "-"}",
      )
      return
    }
    // As with nativeInit, null means accepted and a string is the error.
    val refreshError = nativeRequestSaveRefresh()
    if (refreshError != null) {
      promise.reject("E_REFRESH_SAVE", refreshError)
      return
    }
    promise.resolve(null)
  }

  @ReactMethod
  fun start(promise: Promise) {
    Log.i(TAG, "start ${buildProbe()}")
    if (!nativeLoaded) {
      promise.reject(
        "E_LIBRETRO_NATIVE",
        "bridge nativo Android non caricato: ${nativeLoadError ?: "-"}",
      )
      return
    }
    val startError = nativeStart()
    if (startError != null) {
      // A failed start leaves input off and skips the reset and audio below.
      runtimeAcceptingInput = false
      promise.reject("E_LIBRETRO_START", startError)
      return
    }
    // Clears state from any earlier session: fast-forward off, all 16 button ids released, and
    // analog values zeroed.
    try {
      manualFastMultiplier = 1
      hardwareFastPressed = false
      applyCombinedFastMultiplier()
      for (i in RETRO_BUTTON_MIN_ID..RETRO_BUTTON_MAX_ID) {
        nativeSetButtonState(i, false)
        // The analog entry points may be absent from the library; the first UnsatisfiedLinkError
        // turns the shared flag off, so later calls are skipped.
        if (nativeAnalogButtonApiAvailable) {
          try {
            nativeSetButtonAnalog(i, 0.0f)
          } catch (e: Throwable) {
            if (e is UnsatisfiedLinkError) {
              nativeAnalogButtonApiAvailable = false
            } else {
              Log.w(TAG, "reset analog failed id=$i err=${e.message}")
            }
          }
        }
      }
      if (nativeAnalogAxisApiAvailable) {
        // Two sticks times two axes gives four calls, each setting the axis to 0.
        for (stickIndex in 0..1) {
          for (axisId in 0..1) {
            try {
              nativeSetAnalogAxis(stickIndex, axisId, 0.0f)
            } catch (e: Throwable) {
              if (e is UnsatisfiedLinkError) {
                nativeAnalogAxisApiAvailable = false
              }
            }
          }
        }
      }
    } catch (e: Throwable) {
      Log.w(TAG, "reset input/fast failed: ${e.message}")
    }
    runtimeAcceptingInput = true
    // Called again outside the try, so the native multiplier matches the reset fields even if the
    // reset block threw.
    applyCombinedFastMultiplier()
    startAudioPump()
    promise.resolve(null)
  }

  @ReactMethod
  fun resumeAfterForeground(promise: Promise) {
    if (!nativeLoaded) {
      runtimeAcceptingInput = false
      promise.resolve(null)
      return
    }
    try {
      // Resume reuses nativeStart; its error is only logged, and the promise still resolves.
      val resumeError = nativeStart()
      // The shared surface is attached again only if it is still valid.
      val surface = lastSurface
      if (surface != null && surface.isValid) {
        nativeAttachSurface(surface)
      }
      startAudioPump()
      runtimeAcceptingInput = true
      Log.i(
        TAG,
        "resume-after-foreground err=${resumeError ?: "-"} hasSurface=${surface != null} valid=${surface?.isValid ?: false} ${buildProbe()}",
      )
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("E_LIBRETRO_RESUME", t.message ?: "resume-failed")
    }
  }

  @ReactMethod
  fun pauseForBackground(promise: Promise) {
    if (!nativeLoaded) {
      runtimeAcceptingInput = false
      promise.resolve(null)
      return
    }
    try {
      // Input is turned off and buttons released before audio stops and the core pauses, so no key
      // stays held across the pause.
      runtimeAcceptingInput = false
      clearAllInputStates()
      stopAudioPump()
      nativePause()
      Log.i(TAG, "pause-for-background ok ${buildProbe()}")
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("E_LIBRETRO_PAUSE", t.message ?: "pause-failed")
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Fast-forward fields are reset here without a native call; start applies them again later.
    runtimeAcceptingInput = false
    manualFastMultiplier = 1
    hardwareFastPressed = false
    fastForwardActive = false
    clearAllInputStates()
    stopSaveObserver()
    stopAudioPump()
    if (nativeLoaded) {
      nativeStop()
    }
    promise.resolve(null)
  }

  @ReactMethod
  fun setFastMultiplier(value: Int) {
    // For example, 50 becomes 20 and 0 becomes 1.
    manualFastMultiplier = value.coerceIn(1, 20)
    applyCombinedFastMultiplier()
  }

  @ReactMethod
  fun setPreferredFastMultiplier(value: Int) {
    // The minimum of 2 means holding the hardware button always changes the speed.
    preferredHardwareFastMultiplier = value.coerceIn(2, 20)
    applyCombinedFastMultiplier()
  }

  /**
   * Not exposed to JS. It returns false when the library is missing or the native call threw.
   */
  @Synchronized
  fun setHardwareFastPressed(pressed: Boolean): Boolean {
    hardwareFastPressed = pressed
    return applyCombinedFastMultiplier()
  }

  @ReactMethod
  fun setColorMode(mode: Int) {
    if (!nativeLoaded) {
      return
    }
    nativeSetColorMode(mode)
  }

  @ReactMethod
  fun setButtonState(button: String, pressed: Boolean) {
    if (!nativeLoaded) {
      return
    }

    // Maps button names to numeric ids; "l" and "l1" give the same id.
    val buttonId = when (button) {
      "up" -> 4
      "down" -> 5
      "left" -> 6
      "right" -> 7
      "a" -> 8
      "b" -> 0
      "x" -> 9
      "y" -> 1
      "l" -> RETRO_BUTTON_L
      "l1" -> RETRO_BUTTON_L
      "r" -> RETRO_BUTTON_R
      "l2" -> RETRO_BUTTON_L2
      "select" -> 2
      "start" -> 3
      "r2" -> RETRO_BUTTON_R2
      "l3" -> 14
      "r3" -> 15
      else -> -1
    }
    // An unknown name is ignored without error.
    if (buttonId < 0) {
      return
    }

    nativeSetButtonState(buttonId, pressed)
  }

  @ReactMethod
  fun setKeyboardKey(keyId: Int, pressed: Boolean) {
    // Negative key ids are dropped before the native call.
    if (!nativeLoaded || keyId < 0) {
      return
    }
    nativeSetKeyboardKey(keyId, pressed)
  }

  /**
   * For example, manual 2 with hardware 4 pressed gives 4; when released it gives 2; manual 1 with
   * nothing pressed gives 1, which means inactive.
   */
  private fun applyCombinedFastMultiplier(): Boolean {
    if (!nativeLoaded) {
      return false
    }
    val manual = manualFastMultiplier.coerceIn(1, 20)
    val hardware = preferredHardwareFastMultiplier.coerceIn(2, 20)
    val effective = max(manual, if (hardwareFastPressed) hardware else 1)
    try {
      nativeSetFastMultiplier(effective)
      val active = effective > 1
      // Switching between normal and fast mode requires the audio pump to resync.
      if (active != fastForwardActive) {
        fastForwardActive = active
        pendingAudioResync = true
      }
      return true
    } catch (e: Throwable) {
      Log.w(TAG, "set fast multiplier failed: ${e.message}")
      return false
    }
  }

  private fun startAudioPump() {
    if (!nativeLoaded || audioRunning) {
      return
    }
    // The native rate is clamped to 8000..192000 before the track is built.
    val sampleRate = nativeGetAudioSampleRate().coerceIn(8000, 192000)
    val minBuffer = AudioTrack.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_OUT_STEREO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    // At least 16384 bytes, which is 4096 frames of 16-bit stereo, about 93 ms at 44100 Hz. A
    // negative error code from getMinBufferSize also falls back to 16384.
    val bufferSize = max(minBuffer, 16384)
    val track = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build(),
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(sampleRate)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
          .build(),
      )
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(bufferSize)
      .build()
    track.play()
    audioTrack = track
    audioRunning = true
    fastForwardActive = false
    // A new pump always starts with a resync, so its first pass drains stale native audio and
    // flushes the track.
    pendingAudioResync = true
    val thread = Thread {
      try {
        while (audioRunning) {
          handleAudioResyncIfNeeded(track)
          // Reads 1024 frames, plus up to 6 extra reads when fast-forward is on.
          val chunk = readAudioChunkForCurrentMode(1024, 6)
          if (chunk.isEmpty()) {
            // A short sleep keeps an empty queue from becoming a busy spin.
            Thread.sleep(4L)
            continue
          }
          // A blocking write paces the loop to the track's playback rate.
          track.write(chunk, 0, chunk.size, AudioTrack.WRITE_BLOCKING)
        }
      } catch (_: Throwable) {
      }
    }
    thread.name = "EasyRpgAudioPump"
    // Daemon, so this thread does not keep the process alive.
    thread.isDaemon = true
    thread.start()
    audioThread = thread
  }

  private fun stopAudioPump() {
    // The flag ends the loop, interrupt wakes a sleeping pump, and join waits at most 300 ms
    // before the track is torn down.
    audioRunning = false
    fastForwardActive = false
    pendingAudioResync = false
    audioThread?.interrupt()
    try {
      audioThread?.join(300)
    } catch (_: InterruptedException) {
      // ignore
    }
    audioThread = null
    val track = audioTrack
    if (track != null) {
      // Each teardown step has its own try, so a failing pause or flush does not skip release.
      try {
        track.pause()
      } catch (_: Throwable) {
      }
      try {
        track.flush()
      } catch (_: Throwable) {
      }
      try {
        track.stop()
      } catch (_: Throwable) {
      }
      try {
        track.release()
      } catch (_: Throwable) {
      }
    }
    audioTrack = null
  }

  private fun startSaveObserver(rawSavePath: String) {
    // Any previous observer is stopped first, so only one directory is watched at a time.
    stopSaveObserver()
    val resolvedSavePath = resolveObservedSavePath(rawSavePath)
    if (resolvedSavePath.isBlank()) {
      return
    }

    val dir = File(resolvedSavePath)
    // The fields stay cleared from stopSaveObserver, so observedSavePath stays blank.
    if (!dir.exists() || !dir.isDirectory) {
      Log.w(TAG, "save-observer skipped invalid dir=$resolvedSavePath")
      return
    }

    observedSavePath = resolvedSavePath
    // The baseline is taken before watching starts, so saves that already exist do not trigger
    // events.
    saveFingerprints = scanSaveFingerprints(resolvedSavePath)
    val observer = SaveFileObserver(this, resolvedSavePath)
    saveObserver = observer
    observer.startWatching()
    Log.i(TAG, "save-observer started path=$resolvedSavePath")
  }

  /**
   * Emits for each save that is new or whose (size, mtime) changed, such as Save01.lsd going from
   * (1200, t1) to (1250, t2). Deleted files drop out without an event when the map is replaced.
   */
  fun handleSavePathScan(savePath: String) {
    val next = scanSaveFingerprints(savePath)
    next.forEach { (name, fingerprint) ->
      if (saveFingerprints[name] != fingerprint) {
        emitSaveEvent(File(savePath, name))
      }
    }
    saveFingerprints = next
  }

  private fun stopSaveObserver() {
    try {
      saveObserver?.stopWatching()
    } catch (_: Throwable) {
    }
    saveObserver = null
    observedSavePath = ""
    saveFingerprints = mutableMapOf()
  }

  /**
   * Only regular files that match isSaveFile are included; a missing directory or a null listFiles
   * gives an empty map.
   */
  private fun scanSaveFingerprints(savePath: String): MutableMap<String, Pair<Long, Long>> {
    val map = mutableMapOf<String, Pair<Long, Long>>()
    val dir = File(savePath)
    if (!dir.exists() || !dir.isDirectory) {
      return map
    }
    val files = dir.listFiles() ?: return map
    files.forEach { file ->
      if (file.isFile && isSaveFile(file.name)) {
        map[file.name] = Pair(file.length(), file.lastModified())
      }
    }
    return map
  }

  /**
   * Size and modification time are read again at emit time and sent as doubles in the JS map.
   */
  private fun emitSaveEvent(file: File) {
    Log.i(
      TAG,
      "save-detected slot=${file.name} size=${file.length()} path=${file.absolutePath}",
    )
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(
        SAVE_EVENT_NAME,
        Arguments.createMap().apply {
          putString("type", "save_event_libretro")
          putString("source", "android-file-observer")
          putString("path", file.absolutePath)
          putString("slot", file.name)
          putDouble("size", file.length().toDouble())
          putDouble("modifiedAtMs", file.lastModified().toDouble())
          putDouble("ts", System.currentTimeMillis().toDouble())
        },
      )
  }

  /**
   * Reports the ABIs, the native library folder and whether both .so files are present, so load
   * failures can be diagnosed from the logs and status.
   */
  private fun buildProbe(): String {
    val appInfo = reactApplicationContext.applicationInfo
    val nativeLibDir = appInfo?.nativeLibraryDir ?: "-"
    val bridgeSoExists = File(nativeLibDir, "libeasyrpg_bridge.so").exists()
    val coreSoExists = File(nativeLibDir, "libeasyrpg_libretro_android.so").exists()
    val abis = Build.SUPPORTED_ABIS?.joinToString(",") ?: "-"
    return "abis=$abis nativeDir=$nativeLibDir bridgeSo=$bridgeSoExists coreSo=$coreSoExists nativeLoaded=$nativeLoaded"
  }

  /**
   * Matches the whole name, ignoring case: "Save01.lsd" and "save3.LSD" match, but "Save.lsd" and
   * "Save01.lsd.bak" do not.
   */
  fun isSaveFile(fileName: String): Boolean =
    Regex("^Save\\d+\\.lsd$", RegexOption.IGNORE_CASE).matches(fileName)

  /**
   * In fast mode it keeps only the last non-empty read: with 6 extra reads up to 7 x 1024 frames
   * are pulled, but 1024 are played, so playback keeps pace with the faster core.
   */
  private fun readAudioChunkForCurrentMode(baseFrames: Int, maxFastExtraReads: Int): ShortArray {
    var chunk = nativeReadAudio(baseFrames)
    if (!fastForwardActive || chunk.isEmpty()) {
      return chunk
    }
    for (i in 0 until maxFastExtraReads) {
      val nextChunk = nativeReadAudio(baseFrames)
      if (nextChunk.isEmpty()) {
        break
      }
      chunk = nextChunk
    }
    return chunk
  }

  /**
   * Discards at most 48 x 2048 = 98304 frames and stops at the first empty read.
   */
  private fun drainNativeAudioQueue(maxReads: Int, framesPerRead: Int) {
    if (!nativeLoaded) {
      return
    }
    for (i in 0 until maxReads) {
      val chunk = nativeReadAudio(framesPerRead)
      if (chunk.isEmpty()) {
        break
      }
    }
  }

  /**
   * Pause, flush and play drops the data queued in the track and resumes playback at once.
   */
  private fun applyTrackFlush(track: AudioTrack) {
    try {
      track.pause()
    } catch (_: Throwable) {
    }
    try {
      track.flush()
    } catch (_: Throwable) {
    }
    try {
      track.play()
    } catch (_: Throwable) {
    }
  }

  /**
   * Runs on the pump thread. Native audio is drained only when returning to normal speed, so the
   * backlog built up during fast-forward is not played late.
   */
  private fun handleAudioResyncIfNeeded(track: AudioTrack) {
    if (!pendingAudioResync) {
      return
    }
    pendingAudioResync = false
    if (!fastForwardActive) {
      drainNativeAudioQueue(48, 2048)
    }
    applyTrackFlush(track)
  }

  /**
   * Discovers a save directory that actually contains save files (*.lsd),
   * falling back to the parent directory of the given path.
   */
  private fun resolveObservedSavePath(rawSavePath: String): String {
    val normalizedSavePath = normalizePath(rawSavePath)
    if (normalizedSavePath.isBlank()) {
      return ""
    }

    // Preference order: the given folder with saves, then its parent with saves, then either one
    // existing, else the path unchanged, which startSaveObserver then rejects.
    val selectedDir = File(normalizedSavePath)
    val parentDir = selectedDir.parentFile

    // Prefer a real save directory when available.
    if (selectedDir.exists() && selectedDir.isDirectory && hasSaveFiles(selectedDir)) {
      return selectedDir.absolutePath
    }
    if (parentDir != null && parentDir.exists() && parentDir.isDirectory && hasSaveFiles(parentDir)) {
      Log.i(TAG, "save-observer fallback parent path=${parentDir.absolutePath}")
      return parentDir.absolutePath
    }

    // If no file exists yet, still watch the most likely place where first saves appear.
    if (selectedDir.exists() && selectedDir.isDirectory) {
      return selectedDir.absolutePath
    }
    if (parentDir != null && parentDir.exists() && parentDir.isDirectory) {
      Log.i(TAG, "save-observer fallback parent (no save files yet) path=${parentDir.absolutePath}")
      return parentDir.absolutePath
    }

    return normalizedSavePath
  }

  /**
   * A null listFiles, from an unreadable path or a non-directory, counts as no saves.
   */
  private fun hasSaveFiles(dir: File): Boolean {
    val files = dir.listFiles() ?: return false
    return files.any { it.isFile && isSaveFile(it.name) }
  }

  private fun normalizePath(path: String): String {
    val noScheme = if (path.startsWith("file://")) path.removePrefix("file://") else path
    return noScheme.trimEnd('/')
  }

  /**
   * JNI entry points from easyrpg_bridge; string results follow the rule that null means success.
   */
  private external fun nativeInit(gamePath: String, savePath: String, corePath: String): String?
  private external fun nativeStart(): String?
  private external fun nativeStop()
  private external fun nativePause()
  private external fun nativeGetStatus(): String
  private external fun nativeRequestSaveRefresh(): String?
  external fun nativeAttachSurface(surface: Surface)
  external fun nativeDetachSurface()
  /**
   * The result is written straight to the 16-bit stereo track, so it is read as left/right pairs;
   * an empty array means no audio is ready.
   */
  private external fun nativeReadAudio(maxFrames: Int): ShortArray
  private external fun nativeGetAudioSampleRate(): Int
  private external fun nativeSetFastMultiplier(value: Int)
  private external fun nativeSetColorMode(mode: Int)
  private external fun nativeSetDebugMode(enabled: Boolean)
  external fun nativeSetButtonState(buttonId: Int, pressed: Boolean)
  private external fun nativeSetKeyboardKey(keyId: Int, pressed: Boolean)
  external fun nativeSetButtonAnalog(buttonId: Int, normalizedValue: Float)
  external fun nativeSetAnalogAxis(stickIndex: Int, axisId: Int, normalizedValue: Float)

  companion object {
    private const val TAG = "EasyRpgLibretro"
    private const val SAVE_EVENT_NAME = "EasyRpgLibretroSaveEvent"
    // The reset loops cover ids 0..15, which is 16 buttons.
    private const val RETRO_BUTTON_MIN_ID = 0
    private const val RETRO_BUTTON_MAX_ID = 15
    private const val RETRO_BUTTON_L = 10
    private const val RETRO_BUTTON_R = 11
    private const val RETRO_BUTTON_L2 = 12
    private const val RETRO_BUTTON_R2 = 13
    // Both flags start true and are turned off for good after the first UnsatisfiedLinkError.
    @JvmField
    @Volatile
    var nativeAnalogButtonApiAvailable = true
    @JvmField
    @Volatile
    var nativeAnalogAxisApiAvailable = true
    // True only after a successful start or resume; stop, pause, invalidate and a failed start
    // clear it.
    @JvmField
    @Volatile
    var runtimeAcceptingInput = false
    // resumeAfterForeground reads this to attach the surface again.
    @JvmField
    @Volatile
    var lastSurface: Surface? = null
    @JvmField
    var nativeLoaded = false
    private var nativeLoadError: String? = null

    @JvmField
    @Volatile
    var currentInstance: EasyRpgLibretroModule? = null

    // A load failure is stored rather than thrown, so the module can still be built and each
    // method reports nativeLoadError.
    init {
      try {
        System.loadLibrary("easyrpg_bridge")
        nativeLoaded = true
        Log.i(TAG, "native-load ok lib=easyrpg_bridge")
      } catch (t: Throwable) {
        nativeLoadError = t.message ?: "native-load-failed"
        Log.e(TAG, "native-load failed lib=easyrpg_bridge err=$nativeLoadError", t)
      }
    }

    /** Releases every digital button on the current module instance. */
    fun clearAllInputStates() {
      // Does nothing without an instance or the library; an exception ends the loop quietly, so
      // the teardown paths that call it still run.
      val module = currentInstance ?: return
      if (!nativeLoaded) {
        return
      }
      try {
        for (i in RETRO_BUTTON_MIN_ID..RETRO_BUTTON_MAX_ID) {
          module.nativeSetButtonState(i, false)
        }
      } catch (_: Throwable) {
      }
    }
  }
}
