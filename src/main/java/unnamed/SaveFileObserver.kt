package unnamed

import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import com.pelnonor.ilmito.libretro.EasyRpgLibretroModule

/**
 * Watches the save folder. A save file written, created or moved in makes the module rescan the
 * folder on the UI queue thread (the main looper), as scanSaveDirectory does.
 */
class SaveFileObserver(
  private val module: EasyRpgLibretroModule,
  private val savePath: String,
) : FileObserver(savePath, CREATE or MODIFY or CLOSE_WRITE or MOVED_TO) {
  private val uiQueue = Handler(Looper.getMainLooper())

  override fun onEvent(event: Int, path: String?) {
    if (path == null || !module.isSaveFile(path)) {
      return
    }
    uiQueue.post { module.handleSavePathScan(savePath) }
  }
}
