/*
 * Checks decoding, escaped write-back, the handler's guards and marker rebuilding after undo, on a
 * host whose literal contents sit at [1, 5) and [11, 14).
 */
package com.intellij.cidr.cpp

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.util.TextRange
import kotlin.test.*

private const val CODE = """"a\tb" R"x(c\d)x""""

class CppInjectionTest {
  private val handler = openFragmentEditor(CODE)
  private val host = handler.myHostDocument

  @Test fun escaperDecodesEachLiteral() {
    val lines = ArrayList<String>()
    openFragmentEditor("""$CODE "\x41"""", lines::add)
    assertEquals(listOf("true a\tb [1, 2, 4, 5]", "true c\\d [11, 12, 13, 14]", "false A [19, 21]"), lines)
    val escaper = handler.markers[0].host!!.createLiteralTextEscaper()
    // A range that runs from the first literal's contents into the second is expected to fail to
    // decode, and decoded offset 7 within it is expected to map to -1.
    assertFalse(escaper.decode(TextRange(1, 14), StringBuilder()))
    assertEquals(-1, escaper.getOffsetInHost(7, TextRange(1, 14)))
  }

  private fun type(offset: Int) = handler.fragmentDocument.replaceString(offset, offset, "\n*")

  @Test fun typedTextIsWrittenBackEscaped() {
    // The fragment reads a, tab, b, c, \, d. Typing at 4 before 3 keeps offset 3, the shred
    // boundary, in place. The text typed there is expected in the first literal, escaped, while
    // the raw literal takes its newline verbatim.
    type(4)
    type(3)
    assertEquals(""""a\tb\n*" R"x(c""" + "\n*" + """\d)x"""", host.text)
  }

  @Test fun writeBackFailsWithoutMarkersAndSkipsAnInvalidFile() {
    // Offset 9 lies past the six-char fragment, so no marker holds the event.
    assertFailsWith<IllegalStateException> { handler.commitToOriginal(DocumentEvent(9, 0, 1)) }
    handler.myInjectedFile.isValid = false
    type(0)
    assertEquals(CODE, host.text)
  }

  @Test fun undoRebuildsFragmentMarkersFromShreds() {
    undo(handler, 1)
    assertEquals(listOf(TextRange(0, 2), TextRange(2, 5)), handler.markers.map { it.fragmentMarker.textRange })
    assertFalse(handler.markers[1].fragmentMarker.isGreedyToLeft)
  }

  @Test fun undoBelowTheCreationStampDoesNotRebuildAndUnmatchedShredsFail() {
    val markers = handler.markers.map { it.fragmentMarker }
    host.modificationStamp = -9
    undo(handler, 1)
    assertEquals(markers, handler.markers.map { it.fragmentMarker })
    host.modificationStamp = 0
    handler.markers[0].hostMarker.startOffset = 0
    assertFailsWith<IllegalStateException> { undo(handler, 1) }
  }
}
