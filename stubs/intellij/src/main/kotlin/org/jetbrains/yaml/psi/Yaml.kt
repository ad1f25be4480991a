// Stand-in for the YAML plugin of the IntelliJ Platform: the PSI elements the plugin looks for.
package org.jetbrains.yaml.psi

import com.intellij.psi.PsiElement

class YAMLDocument(children: Array<PsiElement>, textOffset: Int) : PsiElement(children, textOffset)

/** Its text offset is the key's. */
class YAMLKeyValue(val keyText: String, val valueText: String, textOffset: Int, children: Array<PsiElement>) :
    PsiElement(children, textOffset)
