/*
 * Maps positions between a C/C++ string literal expression's source text and its decoded contents
 * for language injection. decode fills an offset table from every literal token touching the
 * range, then accepts only a range covered by exactly one token. getOffsetInHost reads that table,
 * so it only works after decode has run on the same instance.
 */
package com.intellij.cidr.cpp

import com.intellij.cidr.cpp.psi.CidrStringLiteralExpression
import com.intellij.cidr.cpp.util.CidrStringCodec
import com.intellij.cidr.cpp.util.CidrStringLiteral
import com.intellij.cidr.cpp.util.CidrStringLiteralUtil
import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.psi.LiteralTextEscaper
import it.unimi.dsi.fastutil.ints.IntArrayList

abstract class CidrLiteralExpressionTextEscaper<T : CidrStringLiteral>(
  myExpression: CidrStringLiteralExpression<out T>
) : LiteralTextEscaper<CidrStringLiteralExpression<out T>>(myExpression) {

  /**
   * One entry per decoded char plus a final end entry, each counted from the contents start;
   * reading it before decode throws, because the property is lateinit.
   */
  private lateinit var sourceOffsets: IntArray

  abstract val stringCodec: CidrStringCodec<T>

  override fun decode(rangeInsideHost: TextRange, outChars: StringBuilder): Boolean {
    sourceOffsets = buildSourceOffsets(rangeInsideHost) ?: return false
    val stringLiteral: CidrStringLiteral = singleStringLiteralForRange(rangeInsideHost) ?: return false
    val contents = stringLiteral.getContents(false)
    outChars.append(contents)
    // Success only when the end of the decoded text maps exactly to the end of the range.
    return getOffsetInHost(contents.length, rangeInsideHost) == rangeInsideHost.endOffset
  }

  private fun singleStringLiteralForRange(rangeInsideHost: TextRange): CidrStringLiteral? {
    val node: ASTNode = relatedNodes(rangeInsideHost).singleOrNull() ?: return null
    return CidrStringLiteralUtil.parseStringLiteral(stringCodec, node.text)
  }

  private fun relatedNodes(rangeInsideHost: TextRange): Sequence<ASTNode> {
    // Moves the host-relative range into the same coordinates as the children's text ranges.
    val rangeInDoc = rangeInsideHost.shiftRight(myHost.textOffset)
    val children = myHost.node.getChildren(stringCodec.getAllLiterals())
    return children.asSequence()
      .filter { rangeInDoc.intersects(it.textRange) }
  }

  // Returns the offset of each decoded char in the host expression text
  private fun buildSourceOffsets(rangeInsideHost: TextRange): IntArray? {
    val sourceOffsets = IntArrayList()
    var sourceOffset = 0
    for (node in relatedNodes(rangeInsideHost)) {
      val stringLiteral = CidrStringLiteralUtil.parseStringLiteral(stringCodec, node.text)
      val contentOffset = myHost.text.indexOf(
        stringLiteral.contents,
        node.startOffset - myHost.textRange.startOffset)
      if (contentOffset == -1) {
        // Something unexpected, maybe represents an error
        return null
      }
      val contentRangeInHost = TextRange.from(contentOffset, stringLiteral.contents.length)


      // Raw literals have no escapes, so each source char maps to one decoded char.
      if (stringLiteral.prefix.isRaw) {
        for (i in 0 until contentRangeInHost.length) {
          sourceOffsets.add(sourceOffset++)
        }
        continue
      }
      val contentInHost: CharSequence = contentRangeInHost.subSequence(myHost.text)

      var positionInHost = 0
      while (positionInHost < contentRangeInHost.length) {
        sourceOffsets.add(sourceOffset++)
        // A backslash and the char after it give one decoded char: for contents a\nb the table
        // gets 0, 1, 3, then the end entry 4.
        if (contentInHost[positionInHost] == '\\') {
          sourceOffset++; positionInHost++
        }
        positionInHost++
      }
    }
    sourceOffsets.add(sourceOffset)
    return sourceOffsets.toIntArray()
  }

  override fun getOffsetInHost(offsetInDecoded: Int, rangeInsideHost: TextRange): Int {
    if (offsetInDecoded >= sourceOffsets.size) return -1
    // Clamped to the range length, then shifted by the range start: with a range starting at 1 and
    // table 0, 1, 3, 4, decoded offset 2 maps to 4.
    return sourceOffsets[offsetInDecoded].coerceAtMost(rangeInsideHost.length) + rangeInsideHost.startOffset
  }

  override fun isOneLine() = true
}
