// Stand-in for the IDE platform's injection utilities.
package com.intellij.psi.impl.source.tree.injected

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost.Shred

/**
 * Decodes each place's range inside its host and lays the decoded pieces end to end.
 */
object InjectedLanguageUtil {
  fun getShreds(file: PsiFile): List<Shred> {
    var offset = 0
    return file.places.map { (host, marker) ->
      val rangeInsideHost = marker.textRange.shiftRight(-host.textOffset)
      val decoded = StringBuilder()
      host.createLiteralTextEscaper().decode(rangeInsideHost, decoded)
      Shred(host, rangeInsideHost, TextRange.from(offset, decoded.length)).also { offset += decoded.length }
    }
  }
}
