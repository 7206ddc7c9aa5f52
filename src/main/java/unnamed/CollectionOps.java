package unnamed;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class CollectionOps {

    private CollectionOps() {
    }

    /** Joins the transformed items; a null prefix or postfix stands for none. */
    public static <T> String joinToString(
            final Iterable<? extends T> items,
            final CharSequence separator,
            final CharSequence prefix,
            final CharSequence postfix,
            final Function1<? super T, ? extends CharSequence> transform,
            final int flags
    ) {
        return CollectionsKt.joinToString(
                items,
                separator,
                prefix == null ? "" : prefix,
                postfix == null ? "" : postfix,
                -1,
                "...",
                transform
        );
    }

    public static <T> Set<T> toSet(final Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }
}
