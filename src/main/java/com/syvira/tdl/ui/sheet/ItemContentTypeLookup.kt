/*
 * Maps a list index to the content type of the item there.
 */
package com.syvira.tdl.ui.sheet

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
