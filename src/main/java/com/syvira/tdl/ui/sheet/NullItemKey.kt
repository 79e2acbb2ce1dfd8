/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.syvira.tdl.ui.sheet

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
