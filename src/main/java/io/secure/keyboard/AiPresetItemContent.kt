/*
 * Renders one row of a lazy list of AI presets as a card, with the preset's name, up, down, copy
 * and delete buttons, and the prompt on one line below. The list position picks the preset from
 * items, but the arrows are enabled from the preset's position in activity.model.aiPresets, found
 * by id. Copying and deleting both run through activity.model.task. Deleting only fills the shared
 * confirm state. Every button is disabled while activity.model.busy is true.
 */
package io.secure.keyboard

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.secure.keyboard.data.ContentStore

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Draws one AI preset card for a lazy list.
 */
class AiPresetItemContent(
    private val items: List<ContentStore.AiPreset>,
    private val activity: SettingsActivity,
    private val confirm: MutableState<Pair<String, () -> Unit>?>
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
	/**
	 * scope is never read, and the content below is run with a changed value of 0. itemIndex
	 * selects from items, the list captured when this object was built.
	 */
	override fun invoke(scope: LazyItemScope, itemIndex: Int, composer: Composer, changed: Int) {
          // itemIndex must lie within items.
          val item = items[itemIndex]
          // Nothing is drawn while this lambda is built; it runs only when it is invoked with the
          // given composer at the end of invoke.
          val content: @Composable () -> Unit = {
          Card(modifier = Modifier.fillMaxWidth()) {
              // items can be an older list than model.aiPresets, so the order used for the arrows
              // comes from the model. Example: with three presets and this one second in the
              // model, index is 1 and both arrows are enabled. For an id the model no longer
              // holds, index is -1, so up is disabled and down follows -1 < lastIndex.
              val presets = activity.model.aiPresets
              // The position comes from the model's current preset list by id, not from itemIndex.
              // It is -1 when no preset has that id.
              val index = presets.indexOfFirst { it.id == item.id }
              // The name takes the width left over (weight 1), and the four 36 dp buttons sit at
              // the end.
              Row(
                  modifier = Modifier
                      .fillMaxWidth()
                      .padding(start = 20.dp, top = 12.dp, end = 12.dp),
                  verticalAlignment = Alignment.CenterVertically
              ) {
                  // One ellipsized line, so a long name is cut instead of wrapping under the
                  // buttons.
                  Text(
                      text = item.name,
                      modifier = Modifier.weight(1f),
                      color = MiuixTheme.colorScheme.onSurface,
                      overflow = TextOverflow.Ellipsis,
                      maxLines = 1
                  )
                  // Moving up is disabled while the model is busy and for the first preset.
                  IconButton(
                      onClick = { activity.move(item, -1) },
                      enabled = !activity.model.busy && index > 0,
                      modifier = Modifier.size(36.dp)
                  ) {
                      // move gets the preset object itself, not an index. A step of -1 goes toward
                      // the start of the list.
                      Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移", tint = MiuixTheme.colorScheme.primary)
                  }
                  // Moving down is disabled while busy and for the last preset.
                  IconButton(
                      onClick = { activity.move(item, 1) },
                      enabled = !activity.model.busy && index < presets.lastIndex,
                      modifier = Modifier.size(36.dp)
                  ) {
                      // A step of 1 goes toward the end of the list.
                      Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下移", tint = MiuixTheme.colorScheme.primary)
                  }
                  // Copying goes through model.task, like deletion, and is refused while busy.
                  IconButton(
                      onClick = { activity.model.task { activity.model.content.copyPreset(item.id) } },
                      enabled = !activity.model.busy,
                      modifier = Modifier.size(36.dp)
                  ) {
                      // Only item.id is passed to copyPreset.
                      Icon(Icons.Default.Add, contentDescription = "复制", tint = MiuixTheme.colorScheme.primary)
                  }
                  // Nothing is deleted here. A prompt and an action are stored in confirm,
                  // and the preset is removed only if that action runs.
                  IconButton(
                      onClick = { confirm.value = "删除此预设？" to { activity.model.task { activity.model.content.deleteAiPreset(item.id) } } },
                      enabled = !activity.model.busy,
                      modifier = Modifier.size(36.dp)
                  ) {
                      // The stored action captures item.id, so whenever it runs it asks
                      // deleteAiPreset for this card's preset inside model.task.
                      Icon(Icons.Default.Delete, contentDescription = "删除", tint = MiuixTheme.colorScheme.primary)
                  }
              }
              // Line breaks become spaces so the prompt fits on one ellipsized line. A "\r\n" pair
              // turns into two spaces.
              Text(
                  text = item.prompt.replace('\n', ' ').replace('\r', ' '),
                  modifier = Modifier
                      .fillMaxWidth()
                      .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 16.dp),
                  color = MiuixTheme.colorScheme.onSurfaceSecondary,
                  fontSize = 13.sp,
                  overflow = TextOverflow.Ellipsis,
                  maxLines = 1
              )
          }
          }
          // A composable lambda is compiled to a (Composer, Int) function, so it can be run with the given composer
          @Suppress("UNCHECKED_CAST")
          (content as (Composer, Int) -> Unit)(composer, 0)
      }
}
