/*
 * Turns an index into its item's content type; out-of-range indices throw.
 */
package com.obdalia.arengo.ui

class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
