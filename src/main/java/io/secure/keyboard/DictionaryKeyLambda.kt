/*
 * Maps a row index to the key that the given function returns for the dictionary entry at
 * items[index].
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

class DictionaryKeyLambda(
    private val key: (ContentStore.DictionaryEntry) -> Any,
    private val items: List<ContentStore.DictionaryEntry>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
