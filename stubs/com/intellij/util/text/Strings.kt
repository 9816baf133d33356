// Stand-in for the host IDE's string helpers.
package com.intellij.util.text

/** Null for a null or empty string, and for a blank one when [nullizeSpaces] holds. */
fun String?.nullize(nullizeSpaces: Boolean): String? = if (isNullOrEmpty() || nullizeSpaces && isBlank()) null else this
