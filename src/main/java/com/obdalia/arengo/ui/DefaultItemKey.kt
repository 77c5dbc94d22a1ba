/*
 * A key function that returns null for every item, whatever it receives.
 */
package com.obdalia.arengo.ui

object DefaultItemKey : (Any?) -> Any? { override fun invoke(item: Any?) = null }
