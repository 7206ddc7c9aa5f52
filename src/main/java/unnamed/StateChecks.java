package unnamed;

public final class StateChecks {

    private StateChecks() {
    }

    public static void fail(final String message) {
        throw new IllegalStateException(message);
    }
}
