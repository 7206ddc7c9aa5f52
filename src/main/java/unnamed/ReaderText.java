package unnamed;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class ReaderText {

    private ReaderText() {
    }

    public static String readAll(final Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
