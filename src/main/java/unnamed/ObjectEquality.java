package unnamed;

import java.util.Objects;

public final class ObjectEquality {

    private ObjectEquality() {
    }

    public static boolean areEqual(final Object first, final Object second) {
        return Objects.equals(first, second);
    }
}
