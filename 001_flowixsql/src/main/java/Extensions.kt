import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.fileChooser.FileChooserDescriptor

// Does nothing.
fun FileChooserDescriptor.withExtensionFilter(vararg extensions: String) {
}

// Does nothing.
fun ActionToolbar.updateActionsAsync() {
}
