// Stand-in for the IDE platform's fragment editor changes handlers.
package com.intellij.psi.impl.source.tree.injected.changesHandler

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiLanguageInjectionHost.Shred

data class MarkersMapping(val hostMarker: RangeMarker, val fragmentMarker: RangeMarker, val host: PsiLanguageInjectionHost?)

abstract class CommonInjectedFileChangesHandler(
  shreds: List<Shred>, hostEditor: Editor, val fragmentDocument: Document, val myInjectedFile: PsiFile
) : Disposable {
  val myHostDocument = hostEditor.document
  val myProject = hostEditor.project
  val markers = shreds.mapTo(ArrayList()) {
    MarkersMapping(myHostDocument.createRangeMarker(it.rangeInsideHost.shiftRight(it.host!!.textOffset), true), fragmentMarkerFromShred(it), it.host)
  }

  fun fragmentMarkerFromShred(shred: Shred) = fragmentDocument.createRangeMarker(shred.range, true)

  /**
   * Ignores affectedRange and limit and returns each marker's whole current fragment text, unlike
   * the platform's version, which uses them to bound each marker's text.
   */
  fun distributeTextToMarkers(affectedMarkers: List<MarkersMapping>, affectedRange: TextRange, limit: Int) =
    affectedMarkers.map { it to it.fragmentMarker.textRange.subSequence(fragmentDocument.text) }

  fun failAndReport(message: String, e: DocumentEvent? = null, exception: Throwable? = null): Nothing =
    throw IllegalStateException(message, exception)

  abstract fun commitToOriginal(e: DocumentEvent)
}
