/*
 * Turns a key function over presets into one over positions in items, so keys can be asked for by
 * index.
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

class AiPresetKeyLambda(
    private val key: (ContentStore.AiPreset) -> Any,
    private val items: List<ContentStore.AiPreset>
) : Function1<Int, Any> {
      /**
       * Maps a list position to its item's key. The index must be in range.
       */
      override fun invoke(index: Int): Any {
          return key.invoke(items[index])
	}
  }
