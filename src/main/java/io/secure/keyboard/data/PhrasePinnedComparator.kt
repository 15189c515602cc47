/*
 * Orders phrases with pinned ones first; phrases with equal pinned flags compare as equal.
 */
package io.secure.keyboard.data

class PhrasePinnedComparator : Comparator<ContentStore.Phrase> {
    override fun compare(left: ContentStore.Phrase, right: ContentStore.Phrase): Int = right.pinned.compareTo(left.pinned)
}
