// Stand-in for the IDE platform's injection hosts, escapers and files.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange

interface PsiLanguageInjectionHost {
  val text: CharSequence
  val textRange: TextRange
  val textOffset: Int
  val node: ASTNode

  fun createLiteralTextEscaper(): LiteralTextEscaper<out PsiLanguageInjectionHost>

  class Shred(val host: PsiLanguageInjectionHost?, val rangeInsideHost: TextRange, val range: TextRange)
}

abstract class LiteralTextEscaper<T : PsiLanguageInjectionHost>(protected val myHost: T) {
  abstract fun decode(rangeInsideHost: TextRange, outChars: StringBuilder): Boolean
  abstract fun getOffsetInHost(offsetInDecoded: Int, rangeInsideHost: TextRange): Int
  abstract fun isOneLine(): Boolean
}

class PsiFile(val places: List<Pair<PsiLanguageInjectionHost, RangeMarker>>) {
  /**
   * A settable flag here; the platform's PsiFile reports its validity itself.
   */
  var isValid = true
}

typealias PsiDocumentManager = com.intellij.psi.impl.PsiDocumentManagerBase
