/*
 * Maps a row index to the content type that the given function reports for items[index].
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

class DictionaryTypeLambda(
    private val contentType: (ContentStore.DictionaryEntry) -> Any?,
    private val items: List<ContentStore.DictionaryEntry>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
