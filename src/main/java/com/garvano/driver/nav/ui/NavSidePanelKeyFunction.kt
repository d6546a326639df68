/*
 * Adapts a per-item key lambda into a key lookup by index over items.
 */
package com.garvano.driver.nav.ui

internal class NavSidePanelKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
