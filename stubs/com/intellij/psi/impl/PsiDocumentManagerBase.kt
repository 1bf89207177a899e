// Stand-in for the IDE platform's document manager.
package com.intellij.psi.impl

import com.intellij.openapi.Project
import com.intellij.openapi.editor.Document

class PsiDocumentManagerBase {
  private val runOnCommit = HashMap<Document, MutableList<Runnable>>()

  fun addRunOnCommit(document: Document, action: Runnable) = runOnCommit.getOrPut(document, ::ArrayList).add(action)

  /**
   * Only runs and drops queued actions; the platform's commit also reparses PSI.
   */
  fun commitDocument(document: Document) = runOnCommit.remove(document)?.forEach(Runnable::run)

  companion object {
    fun getInstance(project: Project) = project.psiDocumentManager
  }
}
