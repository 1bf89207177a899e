// The start: plays the IDE's part for C++ string literals and their fragment editor.
package com.intellij.cidr.cpp

import com.intellij.cidr.cpp.util.CidrStringLiteralUtil.parseStringLiteral
import com.intellij.openapi.Project
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil.getShreds

// Injects into each literal's contents, reports how each decodes, opens the fragment editor.
internal fun openFragmentEditor(code: String, report: (String) -> Unit = ::println): CppInjectedFileChangesHandler {
  val hostDocument = Document(code)
  // The single host covers the whole document, and its text, node and offsets are re-read from the
  // document on each access.
  val host = CppStringLiteralExpression(hostDocument.createRangeMarker(TextRange(0, code.length)))
  // One place per literal, all on this host, each marking the literal's still-escaped contents
  // greedily on both sides; for "a\tb" R"x(c\d)x" the places are [1, 5) and [11, 14).
  val injectedFile = PsiFile(host.node.getChildren(null).map {
    val contents = parseStringLiteral(CppStringCodec, it.text).contents
    host to hostDocument.createRangeMarker(TextRange.from(code.indexOf(contents, it.startOffset), contents.length), true)
  })
  val shreds = getShreds(injectedFile)
  val fragmentDocument = Document(shreds.joinToString("") { shred ->
    val escaper = host.createLiteralTextEscaper()
    val decoded = StringBuilder()
    // Reports the decode result, the decoded text and the host offset of each decoded offset up to
    // and including the end; for "a\tb" the test expects true, then a, tab, b, then [1, 2, 4, 5].
    report("${escaper.decode(shred.rangeInsideHost, decoded)} $decoded ${(0..decoded.length).map { escaper.getOffsetInHost(it, shred.rangeInsideHost) }}")
    decoded
  })
  // The listener is added after the handler is built, and Document.replaceString moves markers
  // before calling listeners, so each commit sees fragment markers already shifted by the edit.
  return CppInjectedFileChangesHandler(shreds, Editor(hostDocument, Project()), fragmentDocument, injectedFile).also { handler ->
    fragmentDocument.addDocumentListener({ handler.commitToOriginal(it) }, handler)
  }
}

// The IDE undoing a char typed into the host: with the undo flag set, then a commit.
internal fun undo(handler: CppInjectedFileChangesHandler, offset: Int) = handler.run {
  // The flag is set only while replaceString notifies the host; the commit afterwards runs and
  // drops the actions queued for the host document.
  UndoManager.getInstance(myProject).isUndoInProgress = true
  myHostDocument.replaceString(offset, offset + 1, "")
  UndoManager.getInstance(myProject).isUndoInProgress = false
  PsiDocumentManager.getInstance(myProject).commitDocument(myHostDocument)
}

fun main(args: Array<String>) {
  val handler = openFragmentEditor(args.getOrElse(0) { "\"SELECT a\\tb \" R\"x(FROM \"t\")x\"" })
  val offset = args.getOrElse(1) { "0" }.toInt()
  handler.fragmentDocument.replaceString(offset, offset, args.getOrElse(2) { "\n" })
  println(handler.myHostDocument.text)
  val at = handler.markers[0].hostMarker.startOffset
  handler.myHostDocument.replaceString(at, at, "x")
  undo(handler, at)
  println(handler.markers.map { it.hostMarker.textRange to it.fragmentMarker.textRange })
}
