// Stand-in for the IDE platform's token sets.
package com.intellij.psi.tree

class TokenSet
