// Stand-in for the IDE platform's document events.
package com.intellij.openapi.editor.event

class DocumentEvent(val offset: Int, val oldLength: Int, val newLength: Int)

fun interface DocumentListener {
  fun documentChanged(event: DocumentEvent)
}
