package unnamed;

/** A mutable file counter shared with the download progress listener. */
public final class CounterBox {
    public int value;
}
