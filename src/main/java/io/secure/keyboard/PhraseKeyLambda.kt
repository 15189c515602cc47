/*
 * Maps a row index to the key that the given function returns for items[index].
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

class PhraseKeyLambda(
    private val key: (ContentStore.Phrase) -> Any,
    private val items: List<ContentStore.Phrase>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
