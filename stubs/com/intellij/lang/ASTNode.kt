// Stand-in for the IDE platform's syntax tree nodes; here only literal tokens.
package com.intellij.lang

import com.intellij.openapi.util.TextRange
import com.intellij.psi.tree.TokenSet

class ASTNode(val text: String, val startOffset: Int, private val children: List<ASTNode> = listOf()) {
  val textRange get() = TextRange.from(startOffset, text.length)

  fun getChildren(filter: TokenSet?) = children
}
