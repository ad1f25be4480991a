// Stand-in for the IntelliJ Platform.
package com.intellij.ui.components

import javax.swing.JLabel
import javax.swing.JTextField

class JBTextField : JTextField()

class JBLabel(text: String) : JLabel(text)
