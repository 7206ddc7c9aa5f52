package unnamed;

/** A mutable reference shared with the progress listeners. */
public final class ObjectBox {
    public Object value;

    public ObjectBox(final int flags) {
    }
}
