// Stand-in for the IntelliJ Platform.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
    /** Every descendant of the element of that type, in document order. */
    @JvmStatic
    fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> =
        element?.children?.flatMap { listOfNotNull(aClass.takeIf { c -> c.isInstance(it) }?.cast(it)) + findChildrenOfType(it, aClass) }
            ?: emptyList()
}
