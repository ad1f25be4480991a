// Stand-in for the IntelliJ Platform: a PSI of YAML files, built from SnakeYAML's nodes and their offsets.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import java.io.StringReader

open class PsiElement(val children: Array<PsiElement>, open val textOffset: Int)

class PsiFile internal constructor(val virtualFile: VirtualFile, children: Array<PsiElement>) : PsiElement(children, 0)

class PsiManager private constructor() {
    fun findFile(file: VirtualFile): PsiFile? {
        val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
        val yaml = file.name.endsWith(".yaml") || file.name.endsWith(".yml")
        // Files not named .yaml or .yml get a PsiFile with no children, and malformed YAML makes
        // SnakeYAML throw, while the IntelliJ Platform parses each file by its language and keeps
        // syntax errors as elements.
        val documents = if (yaml) Yaml().composeAll(StringReader(text)).map { YAMLDocument(arrayOf(toPsi(it)), it.startMark.index) } else emptyList()
        return PsiFile(file, documents.toTypedArray())
    }

    private fun toPsi(node: Node): PsiElement = when (node) {
        is MappingNode -> PsiElement(node.value.map {
            YAMLKeyValue(
                (it.keyNode as? ScalarNode)?.value ?: "",
                (it.valueNode as? ScalarNode)?.value ?: "",
                it.keyNode.startMark.index,
                arrayOf(toPsi(it.valueNode))
            )
        }.toTypedArray(), node.startMark.index)
        is SequenceNode -> PsiElement(node.value.map(::toPsi).toTypedArray(), node.startMark.index)
        else -> PsiElement(emptyArray(), node.startMark.index)
    }

    companion object {
        private val instance = PsiManager()

        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}
