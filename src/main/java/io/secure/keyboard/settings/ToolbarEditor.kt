/*
 * Builds the toolbar section of the settings screen from the stored pin list and rebuilds all of
 * it after every change. render reads store.toolbarPins once and draws three cards: a preview
 * strip with fixed "more" and "hide" ends, one row per pin with remove, reorder and drag controls,
 * and an add card for unpinned tools. Each edit writes a new list to the store and calls render
 * again, so every row's captured index and pins snapshot match the list just drawn. show must run
 * before any render, because it creates body; close dismisses any open order dialog.
 */
package io.secure.keyboard.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.os.Bundle
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import io.secure.keyboard.data.SettingsStore
import io.secure.keyboard.ui.ToolIcon

/** Settings section that previews, orders, removes and adds the keyboard toolbar's pinned tools. */
internal class ToolbarEditor(
    private val activity: Activity,
    private val store: SettingsStore,
    private val ui: SettingsScreen,
    private val name: (String) -> String
) {
    /**
     * Set only by show; render clears and refills it, and calling render earlier throws because
     * the property is lateinit.
     */
    private lateinit var body: LinearLayout
    /**
     * The open order dialog, kept so close and the next showOrderDialog can dismiss it.
     */
    private var dialog: AlertDialog? = null

    fun close() { dialog?.dismiss(); dialog = null }
    fun show(parent: LinearLayout) { body = ui.column(); parent.addView(body); render() }

    /**
     * The pin id "floating" draws the "floating_enter" icon. Icons are hidden from accessibility
     * by default, and the preview strip turns that back on.
     */
    private fun icon(id: String): ToolIcon = ToolIcon(
        activity,
        if (id == "floating") "floating_enter" else id,
        SettingsPalette.ink,
        23f
    ).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }

    /**
     * Zero minimum widths and padding let a one-glyph label fit the 48dp square the callers give
     * it.
     */
    private fun control(label: String, description: String, action: () -> Unit): Button = Button(activity).apply {
        text = label
        contentDescription = description
        SettingsPalette.styleButton(this)
        textSize = 20f
        minWidth = 0
        minimumWidth = 0
        setPadding(0, 0, 0, 0)
        setOnClickListener { action() }
    }

    /**
     * Removes id, then inserts it at target clamped to 0..size of the shortened list, so target is
     * the final position. Example: [a,b,c] with move(a, 2) gives [b,c] and then [b,c,a]. An id
     * that is not pinned changes nothing and skips the render.
     */
    private fun move(id: String, target: Int) {
        val pins = store.toolbarPins.toMutableList()
        if (!pins.remove(id)) return
        pins.add(target.coerceIn(0, pins.size), id)
        store.toolbarPins = pins
        render()
    }

    private fun render() {
        body.removeAllViews()
        // One snapshot is shared by every closure below, and each edit re-renders so no closure
        // outlives its list.
        val pins = store.toolbarPins
        ui.card(body).also { card ->
            ui.text(card, "你的工具栏", 18f, true)
            ui.text(card, "顺序与键盘一致 · 更改自动保存", 12f)
            val preview = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; background = ui.shape(SettingsPalette.functional, 18); setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6)) }
            card.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(preview) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            (listOf("more") + pins + "hide").forEach { id -> preview.addView(icon(id).apply { contentDescription = when (id) { "more" -> "更多（固定）"; "hide" -> "收起（固定）"; else -> name(id) }; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES }, LinearLayout.LayoutParams(ui.dp(44), ui.dp(48))) }
            ui.text(card, "「更多」与「收起」始终保留。", 12f)
        }
        ui.card(body).also { card ->
            ui.text(card, "已添加 · ${pins.size} 项", 17f, true)
            ui.text(card, "长按右侧 ≡ 拖动排序，点按可选择位置。", 12f)
            if (pins.isEmpty()) ui.text(card, "工具栏还没有快捷项，从下方添加。", 14f)
            // index is captured per row and stays valid only until the next render, which every
            // edit triggers.
            pins.forEachIndexed { index, id ->
                val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; tag = "anchor:tool:$id"; setPadding(ui.dp(4), ui.dp(8), 0, ui.dp(8)); background = ui.shape(SettingsPalette.surface, 16) }
                card.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                row.addView(icon(id), LinearLayout.LayoutParams(ui.dp(40), ui.dp(48)))
                val label = ui.column(); ui.text(label, name(id), 15f, true); ui.text(label, "第 ${index + 1} 位", 11f)
                row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = ui.dp(8) })
                // Minus-assign stores a new list without id, then the section is redrawn.
                row.addView(control("−", "移除${name(id)}") { store.toolbarPins -= id; render() }.also { it.tag = "toolbar_remove_$id" }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
                // Tapping opens a picker over the same snapshot, with this row's index
                // preselected.
                val drag = control("≡", "调整${name(id)}的位置") { showOrderDialog(id, index, pins) }.apply { tag = "toolbar_drag_$id"; background = null }
                // The id travels as the drag's local state, which the row drag listeners read.
                drag.setOnLongClickListener { row.startDragAndDrop(ClipData.newPlainText("toolbar", id), View.DragShadowBuilder(row), id, 0) }
                // The long-press drag remains the visual interaction; this host
                // exposes the same ordering outcome as direct TalkBack actions.
                drag.accessibilityDelegate = object : View.AccessibilityDelegate() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        // Move-earlier and move-later actions are offered only when a neighbour
                        // exists on that side, so move never needs to clamp here.
                        if (index > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction(0x01000001, "向前移动"))
                        if (index < pins.lastIndex) info.addAction(AccessibilityNodeInfo.AccessibilityAction(0x01000002, "向后移动"))
                    }

                    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean = when (action) {
                        0x01000001 -> { move(id, index - 1); true }
                        0x01000002 -> { move(id, index + 1); true }
                        else -> super.performAccessibilityAction(host, action, args)
                    }
                }
                row.addView(drag, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
                // Drags whose local state is not a pinned id are refused. For any other event the
                // listener returns true so the row keeps getting events through the drop. Dropping
                // c (index 2) on a gives [c,a,b], and dropping a row on itself does nothing.
                row.setOnDragListener { _, event ->
                    val dragged = event.localState as? String ?: return@setOnDragListener false
                    if (dragged !in pins) return@setOnDragListener false
                    when (event.action) {
                        DragEvent.ACTION_DRAG_ENTERED -> row.background = ui.shape(SettingsPalette.functional, 16)
                        DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> row.background = ui.shape(SettingsPalette.surface, 16)
                        DragEvent.ACTION_DROP -> if (dragged != id) move(dragged, index)
                    }; true
                }
            }
        }
        // Subtracting a set keeps the order of availablePins; when every tool is pinned, the add
        // card is omitted.
        val available = SettingsStore.availablePins - pins.toSet()
        if (available.isNotEmpty()) ui.card(body).also { card ->
            ui.text(card, "添加快捷工具", 17f, true); ui.text(card, "不固定的工具仍可从键盘「更多」中打开。", 12f)
            available.forEach { id -> val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; tag = "anchor:tool:$id" }; card.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = ui.dp(8) }); row.addView(icon(id), LinearLayout.LayoutParams(ui.dp(40), ui.dp(48))); ui.text(row, name(id), 15f, true).layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = ui.dp(8) }; row.addView(control("+", "添加${name(id)}") { store.toolbarPins += id; render() }.also { it.tag = "toolbar_add_$id" }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48))) }
        }
    }

    /**
     * The chosen entry index becomes move's target, and it equals the final position: picking slot
     * 3 for a in [a,b,c] yields [b,c,a]. Any earlier dialog is closed first.
     */
    private fun showOrderDialog(id: String, current: Int, pins: List<String>) {
        val labels = pins.mapIndexed { i, pin -> "第 ${i + 1} 位 · ${name(pin)}" }
        close()
        val created = SettingsDialogs.builder(activity).setTitle("移动${name(id)}").setSingleChoiceItems(labels.toTypedArray(), current) { chooser, targetIndex -> chooser.dismiss(); move(id, targetIndex) }.setNegativeButton("取消", null).create()
        // The identity check stops an earlier dialog's dismissal from clearing the reference to a
        // newer one.
        created.setOnDismissListener { if (dialog === created) dialog = null }
        SettingsDialogs.show(created); dialog = created
    }
}
