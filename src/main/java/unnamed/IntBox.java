package unnamed;

/** A mutable int shared with the progress listeners. */
public final class IntBox {
    public int value;
}
