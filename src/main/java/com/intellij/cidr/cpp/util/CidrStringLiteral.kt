package com.intellij.cidr.cpp.util

import com.intellij.psi.tree.TokenSet

// Contents: as written between the quotes, or between a raw literal's delim( and )delim.
open class CidrStringLiteral(val prefix: Prefix, val contents: String, private val codec: CidrStringCodec<*>) {
  fun getContents(escaped: Boolean) = if (escaped || prefix.isRaw) contents else codec.unescape(contents)

  class Prefix(text: String) {
    val isRaw = text.endsWith('R')
  }
}

interface CidrStringCodec<T : CidrStringLiteral> {
  fun getAllLiterals(): TokenSet
  fun createLiteral(prefix: CidrStringLiteral.Prefix, contents: String): T
  fun unescape(text: String): String
}

object CidrStringLiteralUtil {
  // Splits a token such as u8"a\n" or LR"x(a)x" into its prefix and contents.
  fun <T : CidrStringLiteral> parseStringLiteral(codec: CidrStringCodec<T>, tokenText: String): T {
    val quote = tokenText.indexOf('"')
    val prefix = CidrStringLiteral.Prefix(tokenText.substring(0, quote))
    // A raw literal's )delim" is as long as its "delim(.
    val open = if (prefix.isRaw) tokenText.indexOf('(', quote) else quote
    return codec.createLiteral(prefix, tokenText.substring(open + 1, tokenText.length - (open - quote) - 1))
  }
}
