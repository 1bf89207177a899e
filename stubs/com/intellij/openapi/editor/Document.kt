// Stand-in for the IDE platform's documents, markers and editors.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.Project
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange

class Document(var text: String) {
  var modificationStamp = 0L
  val markers = ArrayList<RangeMarker>()
  private val listeners = ArrayList<DocumentListener>()

  fun createRangeMarker(range: TextRange, greedy: Boolean = false) =
    RangeMarker(this, range.startOffset, range.endOffset, greedy, greedy).also(markers::add)

  /**
   * The parent disposable is ignored and the listener is never removed, unlike the platform, which
   * removes it when that disposable is disposed.
   */
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) = listeners.add(listener)

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    text = text.replaceRange(startOffset, endOffset, s)
    modificationStamp++
    val event = DocumentEvent(startOffset, endOffset - startOffset, s.length)
    markers.forEach { it.changed(event) }
    listeners.forEach { it.documentChanged(event) }
  }
}

class RangeMarker(
  val document: Document, override var startOffset: Int, override var endOffset: Int,
  var isGreedyToLeft: Boolean, var isGreedyToRight: Boolean
) : Segment {
  val textRange get() = TextRange(startOffset, endOffset)

  fun dispose() = document.markers.remove(this)

  fun changed(e: DocumentEvent) {
    startOffset = moved(startOffset, e, isGreedyToLeft)
    endOffset = moved(endOffset, e, !isGreedyToRight)
  }

  // An insertion right at a greedy start or a non-greedy end goes after the offset.
  private fun moved(offset: Int, e: DocumentEvent, stays: Boolean) =
    if (offset < e.offset || offset == e.offset && (stays || e.oldLength > 0)) offset
    else maxOf(offset, e.offset + e.oldLength) + e.newLength - e.oldLength
}

class Editor(val document: Document, val project: Project)
