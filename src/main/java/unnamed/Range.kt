package unnamed

fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int =
  value.coerceIn(minimumValue, maximumValue)
