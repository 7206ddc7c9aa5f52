package unnamed;

import java.util.Collection;

public final class CollectionSizes {

    private CollectionSizes() {
    }

    public static int sizeOf(final Collection<?> items) {
        return items.size();
    }
}
