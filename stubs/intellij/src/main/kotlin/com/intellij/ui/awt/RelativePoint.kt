// Stand-in for the IntelliJ Platform.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent

class RelativePoint(event: MouseEvent) {
    val component: Component = event.component
    val point: Point = event.point
}
