/*
 * Builds the horizontal emoji category strip and stores its position in emojiCategoryScroll as a
 * (category, scrollX) pair. On first layout it restores the saved offset. If the selected category
 * differs from the saved one, it scrolls just enough to show that tab. Later scrolls are recorded
 * only while column is attached to body.
 */
package io.secure.keyboard

import android.widget.HorizontalScrollView
import android.widget.LinearLayout

internal fun OfflineKeyboardService.createEmojiCategoryBar(
    savedScroll: Pair<Int, Int>?,
    selectedCategory: Int,
    cats: LinearLayout,
    column: LinearLayout,
): HorizontalScrollView =
    object : HorizontalScrollView(this@createEmojiCategoryBar) {
        // Makes the restore run once, so later layouts keep the user's own scrolling.
        private var restoredScroll = false

        override fun onLayout(
            changed: Boolean,
            l: Int,
            t: Int,
            r: Int,
            b: Int,
        ) {
            super.onLayout(changed, l, t, r, b)
            if (restoredScroll) return
            restoredScroll = true
            scrollTo(savedScroll?.second ?: 0, 0)
            if (savedScroll == null || savedScroll.first != selectedCategory) {
                // Example: width 300, scrollX 200 and a tab spanning 520–600 lies off to the
                // right, so it scrolls to 300, aligning the tab's right edge with the strip's.
                cats.getChildAt(selectedCategory)?.let { selected ->
                    if (selected.left < scrollX) {
                        scrollTo(selected.left, 0)
                    } else if (selected.right > scrollX + width) {
                        scrollTo(selected.right - width, 0)
                    }
                }
            }
            emojiCategoryScroll = selectedCategory to scrollX
        }

        override fun onScrollChanged(
            l: Int,
            t: Int,
            oldl: Int,
            oldt: Int,
        ) {
            super.onScrollChanged(l, t, oldl, oldt)
            if (restoredScroll && column.parent === body) emojiCategoryScroll = selectedCategory to l
        }
    }
