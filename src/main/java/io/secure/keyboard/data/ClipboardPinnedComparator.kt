/*
 * Orders clipboard items with pinned ones first; items with equal pinned flags compare as equal.
 */
package io.secure.keyboard.data

class ClipboardPinnedComparator : Comparator<ContentStore.ClipboardItem> {
    override fun compare(left: ContentStore.ClipboardItem, right: ContentStore.ClipboardItem): Int =
        right.pinned.compareTo(left.pinned)
}
