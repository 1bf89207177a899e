/*
 * Adds one write operation to an injection host: replacing the content at a given segment with new
 * text.
 */
package com.intellij.cidr.cpp.psi

import com.intellij.cidr.cpp.util.CidrStringLiteral
import com.intellij.openapi.util.Segment
import com.intellij.psi.PsiLanguageInjectionHost

interface CidrStringLiteralExpression<T : CidrStringLiteral> : PsiLanguageInjectionHost {
  fun changeContentAtSegment(segment: Segment, content: CharSequence)
}
