package unnamed

/** Whether [text] starts with [prefix], ignoring case when [ignoreCase] is set. */
fun startsWith(text: String, prefix: String, ignoreCase: Boolean): Boolean =
  text.startsWith(prefix, ignoreCase)
