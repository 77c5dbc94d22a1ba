package com.obdalia.arengo.ui

// Adapts a per-item function to one that takes the item's index.
class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the items list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
