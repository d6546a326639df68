/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.garvano.driver.nav.ui

@Suppress("FunctionOnlyReturningConstant")
internal object NavSidePanelDefaultContentType : (Any) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any): Any? = null
}
