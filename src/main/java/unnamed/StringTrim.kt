package unnamed

fun contains(text: CharSequence, other: CharSequence): Boolean = text.contains(other)

fun isBlank(text: CharSequence): Boolean = text.isBlank()

fun removePrefix(text: String, prefix: CharSequence): String = text.removePrefix(prefix)
