/*
 * Receives the platform's application-activation callback, and its handler body performs no
 * action.
 */
package com.pririvo.flowixsql.listeners

import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.wm.IdeFrame

class MyApplicationActivationListener : ApplicationActivationListener {

    override fun applicationActivated(ideFrame: IdeFrame) {
    }
}
