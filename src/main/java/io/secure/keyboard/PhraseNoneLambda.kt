/*
 * Ignores its argument and always returns null, whatever is passed.
 */
package io.secure.keyboard

object PhraseNoneLambda : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
