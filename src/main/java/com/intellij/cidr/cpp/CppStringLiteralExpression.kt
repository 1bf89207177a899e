/*
 * Treats the C++ string literals that a pattern finds in a marked document range as one injection
 * host, with a codec for C++ escapes. Text, range and tokens are re-read through the marker on
 * each access, so they follow edits. Writing back finds the literal that strictly holds a segment
 * and escapes the content unless that literal is raw.
 */
package com.intellij.cidr.cpp

import com.intellij.cidr.cpp.psi.CidrStringLiteralExpression
import com.intellij.cidr.cpp.util.CidrStringCodec
import com.intellij.cidr.cpp.util.CidrStringLiteral
import com.intellij.cidr.cpp.util.CidrStringLiteralUtil
import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.Segment
import com.intellij.psi.tree.TokenSet

/**
 * An optional u8, u, U or L, then either a raw literal whose closing delimiter must repeat the
 * opening one (\3), or a quoted run of escapes and plain chars.
 */
private val TOKEN = Regex("""(u8|[uUL])?(R"([^(]*)\(.*?\)\3"|"(\\.|[^"\\])*")""", RegexOption.DOT_MATCHES_ALL)

// One or more adjacent C++ string literals; a pattern finds them in place of the C++ parser.
class CppStringLiteralExpression(private val marker: RangeMarker) : CidrStringLiteralExpression<CidrStringLiteral> {
  override val textRange get() = marker.textRange
  override val text get() = textRange.subSequence(marker.document.text).toString()
  override val textOffset get() = textRange.startOffset
  override val node get() = ASTNode(text, textOffset, TOKEN.findAll(text).map { ASTNode(it.value, textOffset + it.range.first) }.toList())

  override fun createLiteralTextEscaper() = object : CidrLiteralExpressionTextEscaper<CidrStringLiteral>(this) {
    override val stringCodec = CppStringCodec
  }

  override fun changeContentAtSegment(segment: Segment, content: CharSequence) {
    // Strict bounds keep the quotes out: for "a\tb" at [0, 6), segment [1, 5) matches, but a
    // segment starting at 0 or ending at 6 throws.
    val token = node.getChildren(null).firstOrNull {
      it.startOffset < segment.startOffset && segment.endOffset < it.textRange.endOffset
    } ?: error("no literal holds $segment")
    val literal = CidrStringLiteralUtil.parseStringLiteral(CppStringCodec, token.text)
    marker.document.replaceString(segment.startOffset, segment.endOffset, if (literal.prefix.isRaw) content else CppStringCodec.escape(content))
  }
}

object CppStringCodec : CidrStringCodec<CidrStringLiteral> {
  // Escape letters and the chars they stand for; ' and ? are written unescaped.
  private const val NAMES = "ntrabfv\\\"'?"
  private const val CHARS = "\n\t\r\u0007\b\u000c\u000b\\\"'?"
  private val ESCAPE = Regex("""\\(x[0-9a-fA-F]+|[0-7]{1,3}|.)""")

  override fun getAllLiterals() = TokenSet()

  override fun createLiteral(prefix: CidrStringLiteral.Prefix, contents: String) = CidrStringLiteral(prefix, contents, this)

  fun escape(text: CharSequence) = buildString {
    for (c in text) CHARS.indexOf(c).let { if (it in 0..8) append('\\').append(NAMES[it]) else append(c) }
  }

  /**
   * \x41 and \101 both give A; a named escape such as \t maps through NAMES to CHARS, and an
   * unknown one such as \d gives the letter alone.
   */
  override fun unescape(text: String) = ESCAPE.replace(text) {
    val escape = it.groupValues[1]
    val code = escape.removePrefix("x").toIntOrNull(if (escape[0] == 'x') 16 else 8)
    (code?.toChar() ?: CHARS.getOrElse(NAMES.indexOf(escape[0])) { escape[0] }).toString()
  }
}
