/*
 * Keeps the fragments of a C/C++ string injection in step with their host literals. On creation it
 * adjusts adjacent fragment markers and records the host document stamp. During undo of host
 * changes it rebuilds fragment markers from the injected file's shreds after the next commit.
 * commitToOriginal writes injected edits back into each affected host literal segment and then
 * commits the host document.
 */
package com.intellij.cidr.cpp

import com.intellij.cidr.cpp.psi.CidrStringLiteralExpression
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.PsiDocumentManagerBase
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.psi.impl.source.tree.injected.changesHandler.CommonInjectedFileChangesHandler
import com.intellij.psi.impl.source.tree.injected.changesHandler.MarkersMapping
import kotlin.math.max

/**
 * @see [CommonInjectedFileChangesHandler]
 */
internal class CppInjectedFileChangesHandler : CommonInjectedFileChangesHandler {
  private val myOrigCreationStamp: Long

  constructor(
    shreds: List<PsiLanguageInjectionHost.Shred>,
    hostEditor: Editor,
    fragmentDocument: Document,
    injectedFile: PsiFile
  ) : super(shreds, hostEditor, fragmentDocument, injectedFile) {
    // The undo rebuild runs only while the host document's stamp is not older than this one.
    myOrigCreationStamp = myHostDocument.modificationStamp
    var lastEnd = -1
    for (marker in markers) {
      // A fragment that starts exactly where the previous one ends stops being greedy to the left,
      // so an insertion at that shared boundary does not grow it.
      if (marker.fragmentMarker.startOffset == lastEnd) marker.fragmentMarker.isGreedyToLeft = false
      lastEnd = marker.fragmentMarker.endOffset
    }
    // The listener has this handler as its parent disposable, so it is removed when the handler is
    // disposed.
    myHostDocument.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (UndoManager.getInstance(myProject).isUndoInProgress) {
          val manager = PsiDocumentManager.getInstance(myProject) as PsiDocumentManagerBase
          // Deferred to the host document's commit, so the shreds read in the rebuild reflect the
          // undone text.
          manager.addRunOnCommit(myHostDocument) {
            if (myOrigCreationStamp <= myHostDocument.modificationStamp) rebuildLocalMarkersFromShreds()
          }
        }
      }
    }, this)

  }

  private fun rebuildLocalMarkersFromShreds() {
    val shreds = InjectedLanguageUtil.getShreds(myInjectedFile)
    // Markers and shreds are paired by position, so their counts and host ranges have to match.
    if (markers.size != shreds.size)
      failAndReport("markers and shreds doesn't match")
    val newMarkers = ArrayList<MarkersMapping>(markers.size)
    for ((markersMapping, shred) in markers.zip(shreds)) {
      val (hostMarker, oldFragmentMarker, hostPointer) = markersMapping
      val host = shred.host
      val shredRange = if (host != null) shred.rangeInsideHost.shiftRight(host.textRange.startOffset) else null
      if (shredRange != hostMarker.textRange)
        failAndReport("shred and marker doesn't match $shredRange != ${hostMarker.textRange}")
      val newFragmentMarker = fragmentMarkerFromShred(shred)
      // The new marker keeps the old marker's greediness, and the old marker is disposed. The host
      // marker and pointer are reused.
      newFragmentMarker.isGreedyToLeft = oldFragmentMarker.isGreedyToLeft
      newFragmentMarker.isGreedyToRight = oldFragmentMarker.isGreedyToRight
      oldFragmentMarker.dispose()
      newMarkers.add(MarkersMapping(hostMarker, newFragmentMarker, hostPointer))
    }
    markers.clear()
    markers.addAll(newMarkers)
  }

  override fun commitToOriginal(e: DocumentEvent) {
    if (!myInjectedFile.isValid) {
      return
    }
    // Covers both the removed and the inserted text: replacing 3 chars with 1 at offset 10 gives
    // the range 10 to 13.
    val affectedFragment = TextRange.from(e.offset, max(e.newLength, e.oldLength))
    val affectedMarkers = markers.filter { affectedFragment.intersects(it.fragmentMarker) }
    if (affectedMarkers.isEmpty()) failAndReport("no markers affected", e)
    for ((markerMapping, fragment) in distributeTextToMarkers(affectedMarkers, affectedFragment, e.offset + e.newLength)) {
      if (markerMapping.host is CidrStringLiteralExpression<*>) {
        val host = markerMapping.host as CidrStringLiteralExpression<*>
        try {
          // Only string literal hosts are changed. An IllegalStateException thrown here is
          // reported together with the event.
          host.changeContentAtSegment(markerMapping.hostMarker, fragment)
        }
        catch (ex: IllegalStateException) {
          failAndReport("astNode for ${markerMapping.hostMarker} not found in $host", e, ex)
        }
      }
    }
    // Commits the host document so its PSI reflects the changed literals.
    PsiDocumentManager.getInstance(myProject).commitDocument(myHostDocument)
  }
}
