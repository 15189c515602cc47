package io.secure.keyboard

object `SettingsActivity$ApplicationUi$lambda$89$lambda$73$lambda$72$lambda$71$$inlined$items$default$1` : Function1<Any?, Nothing?>
{
	/**
	 * Returns null for every item, whatever its value.
	 */
	override fun invoke(item: Any?): Nothing? {
          return null
      }
}
