/*
 * Maps a row index to the key that the given function returns for items[index].
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

class ClipboardKeyLambda(
    private val key: (ContentStore.ClipboardItem) -> Any,
    private val items: List<ContentStore.ClipboardItem>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
