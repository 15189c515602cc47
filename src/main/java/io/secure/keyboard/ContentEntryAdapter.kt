/*
 * Backs the content panel's list of saved clipboard entries or phrases, one ContentEntryRow per
 * entry. isClipboard picks the section label and the store acted on. Select and open-link act only
 * while contentPanelShown confirms the expected panel and column are still up and the shared
 * changing flag is clear, so taps on rows left from a switched panel do nothing. A link action is
 * offered only for entries whose id has a url in webLinks. Recycled rows are rebound with fresh
 * callbacks because the old ones captured a different entry.
 */
package io.secure.keyboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout

import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.ui.ContentEntryRow

import kotlin.jvm.internal.Ref

internal fun OfflineKeyboardService.createContentEntryAdapter(
    entries: List<ContentStore.ClipboardItem>,
    webLinks: Map<String, String>,
    isClipboard: Boolean,
    changing: Ref.BooleanRef,
    expectedPanel: String,
    column: LinearLayout,
): BaseAdapter =
    object : BaseAdapter() {
        override fun getCount(): Int = entries.size

        override fun getItem(position: Int): ContentStore.ClipboardItem = entries[position]

        // Ids are list positions, so they identify an entry only within this entries list.
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            val entry = entries[position]
            // Entries without a mapped url get a null open action, which is passed to the row as
            // is.
            val url = webLinks[entry.id]
            val openWeb =
                if (url == null) {
                    null
                } else {
                    {
                        // Same guard as select: the panel must still be the expected one and
                        // changing must be false.
                        if (contentPanelShown(expectedPanel, column, isClipboard) && !changing.element) {
                            try {
                                // Starting an activity from the service needs
                                // FLAG_ACTIVITY_NEW_TASK. CATEGORY_BROWSABLE restricts handlers to
                                // those that accept browser links.
                                val intent =
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(url),
                                    ).addCategory(Intent.CATEGORY_BROWSABLE)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // Resolves a plain https link to find the default browser. A zero
                                // match, or the system chooser's "android" package when no default
                                // is set, leaves the intent unpinned so the system chooses.
                                val packageName =
                                    packageManager.resolveActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://example.com"),
                                        ).addCategory(Intent.CATEGORY_BROWSABLE),
                                        PackageManager.MATCH_DEFAULT_ONLY,
                                    )?.takeIf { it.match > 0 }
                                        ?.activityInfo?.packageName
                                if (packageName != null && packageName != "android") {
                                    intent.setPackage(packageName)
                                }
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                // No activity can handle the link, for example when no browser is
                                // installed.
                                toast("未找到可用的浏览器")
                            } catch (e: SecurityException) {
                                // A SecurityException from starting the activity is shown as a
                                // toast rather than thrown out of the click.
                                toast("无法打开浏览器")
                            }
                        }
                    }
                }
            // Commits the entry's text into the current input only while the panel is still shown
            // and no change is running.
            val select = { text: String ->
                if (contentPanelShown(expectedPanel, column, isClipboard) && !changing.element) {
                    commit(text)
                }
            }
            // Pin and delete both run through changeContent with the shared changing
            // flag. isClipboard picks the clipboard or the phrase store.
            val togglePinned = { pinned: Boolean ->
                changeContent(
                    changing,
                    column,
                    expectedPanel,
                    isClipboard,
                ) {
                    if (isClipboard) {
                        content.setClipboardPinned(entry.id, pinned)
                    } else {
                        content.setPhrasePinned(entry.id, pinned)
                    }
                }
            }
            val delete = {
                changeContent(
                    changing,
                    column,
                    expectedPanel,
                    isClipboard,
                ) {
                    if (isClipboard) {
                        content.deleteClipboard(entry.id)
                    } else {
                        content.deletePhrase(entry.id)
                    }
                }
            }
            // A recycled row is rebound with this entry's text, pin state and callbacks. Otherwise
            // a new row is built with the theme colours.
            return (convertView as? ContentEntryRow)?.apply {
                    bind(entry.text, entry.pinned, select, togglePinned, delete, openWeb)
                } ?: ContentEntryRow(
                    context = this@createContentEntryAdapter,
                    initialText = entry.text,
                    initialPinned = entry.pinned,
                    fg = fg,
                    keyBg = keyBg,
                    actionBg = toolbarColor,
                    accent = accent,
                    danger = danger,
                    section = if (isClipboard) "剪贴板记录" else "常用语",
                    onSelect = select,
                    onTogglePinned = togglePinned,
                    onDelete = delete,
                    onOpenUrl = openWeb,
                    feedback = { pressFeedback() },
                ).apply {
                    // Rows in an AbsListView need AbsListView.LayoutParams; each row is full width
                    // and 52dp tall.
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))
                }
        }
    }
