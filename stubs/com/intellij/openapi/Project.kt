// Stand-in for the IDE platform's projects.
package com.intellij.openapi

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.psi.impl.PsiDocumentManagerBase

interface Disposable

class Project {
  val undoManager = UndoManager()
  val psiDocumentManager = PsiDocumentManagerBase()
}
