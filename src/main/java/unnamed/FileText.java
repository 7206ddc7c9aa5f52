package unnamed;

import java.io.File;

import kotlin.io.FilesKt;

public final class FileText {

    private FileText() {
    }

    public static void writeText(final File file, final String text) {
        FilesKt.writeText(file, text, Encodings.UTF_8);
    }
}
