/*
 * Stand-in for the native library easyrpg_bridge, the app's JNI bridge to the EasyRPG game engine
 * and its renderer, which is built for Android only. It exports the 17 external functions of
 * EasyRpgLibretroModule and keeps what they set: no game runs. Init fails when the game folder
 * does not exist, start fails before init, the status line reports the kept state, and the audio
 * is stereo silence paced by the clock times the fast multiplier, empty while not running; the
 * status counts the frames handed out.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(name) Java_com_pelnonor_ilmito_libretro_EasyRpgLibretroModule_##name
#define BUTTON_COUNT 16
#define KEY_COUNT 512
#define SAMPLE_RATE 44100

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int loaded, running, window, debug_mode, color_mode, multiplier = 1;
static int buttons[BUTTON_COUNT], keys[KEY_COUNT];
static float button_analog[BUTTON_COUNT], axes[2][2];
static double pending_frames, last_audio_time;
static long long frames_read;

static double now_seconds(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void append_pressed(char *out, size_t size, const int *states, int count) {
  size_t used = strlen(out);
  int any = 0;
  for (int i = 0; i < count && used + 8 < size; i++) {
    if (states[i]) {
      used += snprintf(out + used, size - used, any ? ",%d" : "%d", i);
      any = 1;
    }
  }
  if (!any) snprintf(out + used, size - used, "-");
}

JNIEXPORT jstring JNICALL FN(nativeInit)(JNIEnv *env, jobject self, jstring game, jstring save,
                                         jstring core) {
  const char *game_path = (*env)->GetStringUTFChars(env, game, NULL);
  struct stat info;
  char error[1200] = "";
  if (stat(game_path, &info) != 0 || !S_ISDIR(info.st_mode)) {
    snprintf(error, sizeof error, "cartella gioco non trovata: %.1024s", game_path);
  }
  (*env)->ReleaseStringUTFChars(env, game, game_path);
  pthread_mutex_lock(&lock);
  loaded = error[0] == '\0';
  running = 0;
  pthread_mutex_unlock(&lock);
  return error[0] ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT jstring JNICALL FN(nativeStart)(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  int ok = loaded;
  if (ok && !running) {
    running = 1;
    pending_frames = 0;
    last_audio_time = now_seconds();
  }
  pthread_mutex_unlock(&lock);
  return ok ? NULL : (*env)->NewStringUTF(env, "core non inizializzato");
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  loaded = running = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativePause)(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  running = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL FN(nativeGetStatus)(JNIEnv *env, jobject self) {
  char status[4096], pressed[2048] = "", pressed_keys[2048] = "";
  pthread_mutex_lock(&lock);
  int analog = 0;
  for (int i = 0; i < BUTTON_COUNT; i++) analog += button_analog[i] != 0.0f;
  for (int i = 0; i < 4; i++) analog += axes[i / 2][i % 2] != 0.0f;
  append_pressed(pressed, sizeof pressed, buttons, BUTTON_COUNT);
  append_pressed(pressed_keys, sizeof pressed_keys, keys, KEY_COUNT);
  snprintf(status, sizeof status,
           "running=%d loaded=%d window=%d core=EasyRPG Player coreVer=host-stand-in fast=%d "
           "color=%d debug=%d buttons=%s keys=%s analog=%d audioFrames=%lld",
           running, loaded, window, multiplier, color_mode, debug_mode, pressed, pressed_keys,
           analog, frames_read);
  pthread_mutex_unlock(&lock);
  return (*env)->NewStringUTF(env, status);
}

JNIEXPORT jstring JNICALL FN(nativeRequestSaveRefresh)(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  int ok = loaded;
  pthread_mutex_unlock(&lock);
  return ok ? NULL : (*env)->NewStringUTF(env, "core non inizializzato");
}

JNIEXPORT void JNICALL FN(nativeAttachSurface)(JNIEnv *env, jobject self, jobject surface) {
  pthread_mutex_lock(&lock);
  window = surface != NULL;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeDetachSurface)(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  window = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jshortArray JNICALL FN(nativeReadAudio)(JNIEnv *env, jobject self, jint max_frames) {
  int frames = 0;
  pthread_mutex_lock(&lock);
  if (running && max_frames > 0) {
    double now = now_seconds();
    pending_frames += (now - last_audio_time) * SAMPLE_RATE * multiplier;
    last_audio_time = now;
    if (pending_frames > (double) SAMPLE_RATE * multiplier) {
      pending_frames = (double) SAMPLE_RATE * multiplier;
    }
    frames = pending_frames < max_frames ? (int) pending_frames : max_frames;
    pending_frames -= frames;
    frames_read += frames;
  }
  pthread_mutex_unlock(&lock);
  return (*env)->NewShortArray(env, frames * 2);
}

JNIEXPORT jint JNICALL FN(nativeGetAudioSampleRate)(JNIEnv *env, jobject self) {
  return SAMPLE_RATE;
}

JNIEXPORT void JNICALL FN(nativeSetFastMultiplier)(JNIEnv *env, jobject self, jint value) {
  pthread_mutex_lock(&lock);
  multiplier = value < 1 ? 1 : value;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetColorMode)(JNIEnv *env, jobject self, jint mode) {
  pthread_mutex_lock(&lock);
  color_mode = mode;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetDebugMode)(JNIEnv *env, jobject self, jboolean enabled) {
  pthread_mutex_lock(&lock);
  debug_mode = enabled != JNI_FALSE;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetButtonState)(JNIEnv *env, jobject self, jint id,
                                                jboolean pressed) {
  if (id < 0 || id >= BUTTON_COUNT) return;
  pthread_mutex_lock(&lock);
  buttons[id] = pressed != JNI_FALSE;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetKeyboardKey)(JNIEnv *env, jobject self, jint id,
                                                jboolean pressed) {
  if (id < 0 || id >= KEY_COUNT) return;
  pthread_mutex_lock(&lock);
  keys[id] = pressed != JNI_FALSE;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetButtonAnalog)(JNIEnv *env, jobject self, jint id, jfloat value) {
  if (id < 0 || id >= BUTTON_COUNT) return;
  pthread_mutex_lock(&lock);
  button_analog[id] = value;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetAnalogAxis)(JNIEnv *env, jobject self, jint stick, jint axis,
                                               jfloat value) {
  if (stick < 0 || stick > 1 || axis < 0 || axis > 1) return;
  pthread_mutex_lock(&lock);
  axes[stick][axis] = value;
  pthread_mutex_unlock(&lock);
}
