/*
 * Supplies emoji strings as large text cells for a list view, with item ids equal to positions.
 */
package io.secure.keyboard

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

internal fun OfflineKeyboardService.createEmojiAdapter(items: List<String>): BaseAdapter =
    object : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): String = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            // Recycled TextViews just get new text. A new cell is full width and 46dp tall.
            return (convertView as? TextView ?: label("", 27f).apply { layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(46)) }).apply {
                // Set on both recycled and new cells, so a reused view never keeps its previous
                // emoji.
                text = items[position]
            }
        }
    }
