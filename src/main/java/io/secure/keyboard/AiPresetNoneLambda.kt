/*
 * A shared function that maps any item to null.
 */
package io.secure.keyboard

object AiPresetNoneLambda : Function1<Any?, Nothing?>
{
	/**
	 * Returns null for every item, whatever its value.
	 */
	override fun invoke(item: Any?): Nothing? {
          return null
      }
}
