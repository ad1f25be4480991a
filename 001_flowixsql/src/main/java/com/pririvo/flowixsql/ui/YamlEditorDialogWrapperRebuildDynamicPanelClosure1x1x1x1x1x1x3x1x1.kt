/*
 * Gives a mutable property reference bound to one Field's precision, so code that takes a property
 * can read and write it through get and set.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to Field.precision
internal class YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x3x1x1(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Field::class.java,
        "precision",
        "getPrecision()I", 0
    ) {

    override fun get(): Any? = (this.receiver as Field).precision

    /**
     * Any Number is converted with toInt, so a Double loses its fraction, and a value that is not
     * a Number throws ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as Field).precision = (value as Number).toInt()
    }
}
