// Stand-in for the IDE platform's undo manager.
package com.intellij.openapi.command.undo

import com.intellij.openapi.Project

class UndoManager {
  var isUndoInProgress = false

  companion object {
    fun getInstance(project: Project) = project.undoManager
  }
}
