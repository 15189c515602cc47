/*
 * Turns a content-type function over presets into one over positions in items, so types can be
 * asked for by index.
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

class AiPresetTypeLambda(
    private val contentType: (ContentStore.AiPreset) -> Any?,
    private val items: List<ContentStore.AiPreset>
) : Function1<Int, Any?> {
      /**
       * Maps a list position to its item's content type. The index must be in range.
       */
      override fun invoke(index: Int): Any? {
          return contentType.invoke(items[index])
      }
  }
