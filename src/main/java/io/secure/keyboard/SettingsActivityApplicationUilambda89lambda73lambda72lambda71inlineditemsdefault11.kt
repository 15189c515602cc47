package io.secure.keyboard

class `SettingsActivity$ApplicationUi$lambda$89$lambda$73$lambda$72$lambda$71$$inlined$items$default$11`(
    private val contentType: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any?> {
      /**
       * Maps a list position to its item's content type. The index must be in range.
       */
      override fun invoke(index: Int): Any? {
          return contentType.invoke(items[index])
      }
  }
