// Stand-in for the IDE platform's text ranges.
package com.intellij.openapi.util

interface Segment {
  val startOffset: Int
  val endOffset: Int
}

/**
 * Unlike the platform's, this constructor doesn't reject negative or reversed offsets.
 */
data class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
  val length get() = endOffset - startOffset
  fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
  fun intersects(other: Segment) = startOffset <= other.endOffset && other.startOffset <= endOffset
  fun subSequence(text: CharSequence) = text.subSequence(startOffset, endOffset)

  companion object {
    fun from(offset: Int, length: Int) = TextRange(offset, offset + length)
  }
}
