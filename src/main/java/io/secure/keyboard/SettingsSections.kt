/*
 * Builds the keyboard's settings pages in Compose: the preference routes, the voice setup page and
 * the dialogs they open. PreferencePage picks a page body from the route string and provides that
 * route through LocalRoute, so the section builders further down can work out the light or dark
 * theme, or the (outer, landscape) layout profile, without extra parameters. Rows write straight
 * into SettingsStore, or into model.apiDraft for the API fields, and the page is drawn again from
 * the stored values when model.revision changes. Item menus send every pick to pick, which chooses
 * the target by the menu's title. Number and colour edits open AlertDialogs that close on Save
 * only after their input has been accepted.
 */
package io.secure.keyboard

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.text.InputType
import android.widget.LinearLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.secure.keyboard.data.ApiConfiguration
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.SettingsStore
import io.secure.keyboard.settings.ColorPickerState
import io.secure.keyboard.settings.ColorPickerView
import io.secure.keyboard.settings.ContentEdit
import io.secure.keyboard.settings.SettingsDialogs
import io.secure.keyboard.settings.SettingsInputs
import io.secure.keyboard.settings.SettingsNavigation
import io.secure.keyboard.settings.ToolbarEditor
import io.secure.keyboard.settings.hexColor
import io.secure.keyboard.voice.ModelImportCoordinator
import io.secure.keyboard.voice.ModelImportTransfer
import io.secure.keyboard.voice.ModelRepository
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** The route the preference page shows; the sections read their layout profile or theme (light/dark) from it. */
private val LocalRoute = staticCompositionLocalOf { SettingsNavigation.HOME }

/** Shown names of the choices in the item menus. */
private val choiceLabels = mapOf(
    "system" to "跟随系统", "light" to "浅色", "dark" to "深色",
    "all" to "数字和符号", "digits" to "仅数字", "hidden" to "隐藏",
    "offline" to "离线模型", "ai" to "在线识别",
    "auto" to "自动检测", "zh-CN" to "简体中文", "zh-TW" to "繁体中文", "en" to "英语", "ja" to "日语", "ko" to "韩语",
    "fr" to "法语", "de" to "德语", "es" to "西班牙语", "ru" to "俄语",
)
/**
 * Returns the shown name of a choice; a value with no entry is shown as it is, and an empty value
 * shows "未选择". For example, "ja" gives "日语" and "xyz" gives "xyz".
 */
private fun choice(value: String) = choiceLabels[value] ?: value.ifEmpty { "未选择" }
/**
 * Both translation menus use this list, but only the source menu puts "auto" in front of it, so
 * automatic detection can be chosen only as the source.
 */
private val languages = listOf("zh-CN", "zh-TW", "en", "ja", "ko", "fr", "de", "es", "ru")

/** Chinese names of the toolbar tools. */
private val toolNames = mapOf(
    "ai" to "AI 写作", "translate" to "翻译", "clipboard" to "剪贴板", "phrases" to "常用语", "voice" to "语音输入",
    "quickedit" to "快捷编辑", "emoji" to "表情", "layout" to "布局调整", "floating" to "悬浮键盘", "split" to "分体键盘",
    "theme" to "深浅主题", "dictionary" to "中文词库", "english_dictionary" to "英文词库", "settings" to "设置",
)

/**
 * Indexed in step with SettingsStore.themeTokenIds in themeSection and in its colour dialog, so
 * the order must match and there must be a label for every token id.
 */
private val themeLabels = listOf(
    "键盘背景", "普通按键背景", "功能键背景", "按键文字", "提示文字", "工具栏图标", "候选文字", "选中候选", "强调色",
    "回车键文字", "输入码", "分隔线", "功能键文字", "选中按键背景", "选中按键文字",
)

/** Ready-made floating sizes: width, height and split gap (dp). */
private val containerPresets = linkedMapOf(
    "紧凑" to Triple(300f, 220f, 40f), "标准" to Triple(340f, 260f, 60f), "宽大" to Triple(420f, 300f, 100f),
)

/**
 * These titles are shown as menu headings and are also the keys pick switches on, so a menu must
 * use one of these constants for its pick to be stored.
 */
private const val THEME_MODE = "主题模式"
private const val SYMBOL_HINTS = "数字/符号侧标"
private const val VOICE_MODE = "语音输入方式"
private const val SOURCE = "翻译源语言"
private const val TARGET = "翻译目标语言"
private const val GROK_MODEL = "Grok 模型"

/** Applies a pick from the item menu titled [title]. */
private fun SettingsActivity.pick(title: String, item: String) {
    // A title with no branch below does nothing. A Grok model pick goes only into the unsaved API
    // draft, so it is stored only when the API configuration is saved.
    val store = model.settings
    when (title) {
        THEME_MODE -> store.theme = item
        SYMBOL_HINTS -> store.symbolHints = item
        VOICE_MODE -> store.voiceMode = item
        SOURCE -> store.translationSource = item
        TARGET -> store.translationTarget = item
        GROK_MODEL -> model.apiDraft = model.apiDraft.copy(grokModel = item)
    }
}

/** (outer, landscape) of a profile route. */
private fun profileKey(route: String) = route.contains("outer") to route.endsWith("landscape")

/** Saves one dp [field] of the (outer, landscape) layout profile; saveProfile clamps it. */
private fun SettingsStore.saveField(outer: Boolean, landscape: Boolean, field: String, value: Int) = with(profile(outer, landscape)) {
    // Reads the current profile, copies it with one field changed and saves the whole profile. Any
    // field name not listed falls through to splitGapDp.
    saveProfile(outer, landscape, when (field) {
        "heightDp" -> copy(heightDp = value)
        "sideGapDp" -> copy(sideGapDp = value)
        "bottomGapDp" -> copy(bottomGapDp = value)
        "floatingWidthDp" -> copy(floatingWidthDp = value)
        "floatingHeightDp" -> copy(floatingHeightDp = value)
        "floatingXDp" -> copy(floatingXDp = value)
        "floatingYDp" -> copy(floatingYDp = value)
        else -> copy(splitGapDp = value)
    })
}

/** Asks for a whole number in a dialog ([R.id.settings_numeric_input]); [save] gets it, [dismissed] runs on close. */
private fun SettingsActivity.askNumber(title: String, value: Int, dismissed: () -> Unit = {}, save: (Int) -> Unit) {
    // A single-line field with the given id, already holding the current value as text.
    val field = SettingsInputs.field(this, singleLine = true).apply {
        id = R.id.settings_numeric_input
        // The signed flag allows negative input; per the store's own note, saveProfile clamps the
        // profile fields.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        setText(value.toString())
    }
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    SettingsInputs.labeled(box, title, field)
    // This confirm block returns false on bad input, so the dialog stays open with the error shown
    // instead of closing.
    confirmDialog(title, box, "保存", dismissed) {
        // After trimming, toIntOrNull gives null for empty text, for non-digits and for numbers
        // outside the Int range such as "99999999999"; all of these show the error.
        val number = field.text.toString().trim().toIntOrNull()
        if (number == null) SettingsInputs.error(field, "请输入整数") else save(number)
        number != null
    }
}

/** A SettingsDialogs dialog whose positive button closes it only when [confirm] says so. */
private fun SettingsActivity.confirmDialog(
    title: String, view: android.view.View, positive: String, dismissed: () -> Unit = {}, confirm: () -> Boolean,
): AlertDialog {
    // The positive button gets a null listener here, so the builder's close-on-click is not used;
    // the real listener is attached below after the dialog is shown, because AlertDialog has no
    // buttons to return before then.
    val dialog = SettingsDialogs.builder(this).setTitle(title).setView(SettingsDialogs.scrollable(this, view))
        .setPositiveButton(positive, null).setNegativeButton("取消", null).create()
    // Runs on every way the dialog closes (Save, Cancel, back or outside tap), which lets callers
    // clear their "dialog open" state in one place.
    dialog.setOnDismissListener { dismissed() }
    // A click on the positive button closes the dialog only when confirm returns true.
    return SettingsDialogs.show(dialog) { shown ->
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { if (confirm()) shown.dismiss() }
    }
}

/** The colour dialog of one theme token: saturation/value and hue pickers on a ColorPickerState and a HEX field. */
private fun SettingsActivity.colorDialog(dark: Boolean, id: String, label: String, hex: String, dismissed: () -> Unit): AlertDialog {
    // The one source of truth for the picked colour. Both pickers and the HEX field write into it,
    // and show() copies its hue, saturation and value back into the pickers.
    val state = ColorPickerState(hex)
    val square = ColorPickerView(this, ColorPickerView.Component.SATURATION_VALUE)
    val hue = ColorPickerView(this, ColorPickerView.Component.HUE)
    val field = SettingsInputs.field(this, "#336699", true).apply { setText(state.pendingHex) }
    fun show() {
        square.setSelection(state.hue, state.saturation, state.value)
        hue.setSelection(state.hue, state.saturation, state.value)
    }
    // Writing pendingHex into the field also fires the text watcher below, which is why the
    // watcher has a guard.
    fun picked() { field.setText(state.pendingHex); show() }
    // Dragging in the square changes only saturation and value, and the hue strip changes only
    // hue; each then updates the field and both pickers.
    square.onChange = { _, s, v, _ -> state.chooseSaturationValue(s, v); picked() }
    hue.onChange = { h, _, _, _ -> state.chooseHue(h); picked() }
    field.addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Text equal to state.rawHex is skipped. Any other text goes to typeHex, and the pickers
        // are redrawn only when typeHex returns true, so partial typing leaves them where they
        // were.
        override fun afterTextChanged(s: android.text.Editable) { if (s.toString() != state.rawHex && state.typeHex(s.toString())) show() }
    })
    // Puts the pickers on the starting colour before the dialog appears.
    show()
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(square, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(hue, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
    SettingsInputs.labeled(box, "HEX", field)
    // The text in the HEX field is what gets saved, not state; an exception from setThemeToken
    // keeps the dialog open and shows its message on the field.
    return confirmDialog(label, box, "保存", dismissed) {
        // The store checks the typed text itself; its message is shown on the field.
        runCatching { model.settings.setThemeToken(dark, id, field.text.toString()) }
            .onFailure { SettingsInputs.error(field, it.message) }.isSuccess
    }
}

/**
 * The title line of every section card, and of the card-less section builders below.
 */
@Composable
private fun Heading(text: String) =
    Text(text, Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp), MiuixTheme.colorScheme.onSurface, 17.sp)

/** A card of rows under a heading. */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) =
    Card(Modifier.fillMaxWidth()) { Heading(title); content(); Box(Modifier.size(8.dp)) }

/** A row with a title, a value under it, and an action on tap. */
@Composable
internal fun ValueRow(title: String, value: String, enabled: Boolean = true, onClick: () -> Unit) =
    Column(Modifier.fillMaxWidth().clickable(enabled, role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        // The whole padded column is the tap target; when enabled is false, the row ignores taps
        // but is still drawn.
        Text(title, color = MiuixTheme.colorScheme.onSurface)
        // Action rows pass an empty value so that only the title line is drawn.
        if (value.isNotEmpty()) Text(value, color = MiuixTheme.colorScheme.onSurfaceSecondary, fontSize = 13.sp)
    }

/**
 * The whole row toggles with the Switch role; the state shows as the text 开 or 关, coloured primary
 * when on.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) =
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled, Role.Switch, onChange).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), MiuixTheme.colorScheme.onSurface)
        Text(if (checked) "开" else "关", color = if (checked) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceSecondary)
    }

/**
 * The dialog starts from the value passed in at composition; the row shows the new number only
 * after the page is drawn again.
 */
@Composable
private fun SettingsActivity.NumberRow(title: String, value: Int, unit: String = "", save: (Int) -> Unit) =
    ValueRow(title, "$value$unit") { askNumber(title, value, save = save) }

/**
 * With the default empty summary, the row shows only its title.
 */
@Composable
private fun SettingsActivity.Link(title: String, route: String, summary: String = "") = ValueRow(title, summary) { navigate(route) }

/** An item menu (ItemMenuSectionLambda) titled [title] over [items], showing [current]. */
@Composable
private fun SettingsActivity.Menu(title: String, items: List<String>, current: String) {
    // The open or closed state is remembered per title, so menus with different titles on one page
    // open independently.
    val expanded = remember(title) { mutableStateOf(false) }
    // The Column supplies the ColumnScope receiver that ItemMenuSectionLambda is invoked with.
    Column { ItemMenuSectionLambda(expanded, items, title, choice(current), this@Menu).invoke(this, currentComposer, 0) }
}

/**
 * Every keystroke passes the full new text to onValue; the field shows whatever value it is given
 * next, so the caller must store it.
 */
@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onValue: (String) -> Unit) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, color = MiuixTheme.colorScheme.onSurfaceSecondary, fontSize = 13.sp)
        // Masking is used only when a secret field has text, so an empty key field is drawn
        // plainly.
        BasicTextField(
            value, onValue,
            Modifier.fillMaxWidth().semantics { contentDescription = label }
                .background(MiuixTheme.colorScheme.secondaryContainer, RoundedCornerShape(10.dp)).padding(10.dp),
            textStyle = TextStyle(color = MiuixTheme.colorScheme.onSurface, fontSize = 15.sp),
            singleLine = true,
            visualTransformation = if (secret && value.isNotEmpty()) androidx.compose.ui.text.input.PasswordVisualTransformation()
                else androidx.compose.ui.text.input.VisualTransformation.None,
            cursorBrush = SolidColor(MiuixTheme.colorScheme.primary),
        )
    }

/** The preference pages: behavior, feedback, theme_light, theme_dark, layout, profile_*, toolbar and input. */
@Composable
internal fun SettingsActivity.PreferencePage(route: String) {
    // The route names below must match the ones SettingsNavigation and the Link rows use; an
    // unknown route leaves the item empty.
    val store = model.settings
    // Lets the section builders read this route through LocalRoute.current instead of taking it as
    // a parameter.
    CompositionLocalProvider(LocalRoute provides route) {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The whole page is one lazy item, so key(model.revision) can drop and rebuild all of
            // its controls, and their remembered state, at once.
            item {
                // Any preference change bumps the revision; the controls are then drawn again from the stored values.
                key(model.revision) { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when {
                        route == "behavior" -> BehaviorPage(store)
                        route == "feedback" -> Section("按键反馈") {
                            SwitchRow("按键音", store.keySound) { store.keySound = it }
                            SwitchRow("振动", store.vibration) { store.vibration = it }
                            NumberRow("振动强度", store.vibrationStrength) { store.vibrationStrength = it }
                        }
                        route.startsWith("theme_") -> {
                            // Any theme_ route other than theme_dark is treated as the light
                            // theme.
                            val dark = route == "theme_dark"
                            // -1 means no colour dialog is open; the state is keyed by route, so
                            // moving between the light and dark pages starts with none open.
                            val open = remember(route) { mutableIntStateOf(-1) }
                            Column {
                                // The reset callback acts only when its Boolean is true. It then
                                // asks for confirmation before resetting the colours of this
                                // page's theme only; themeSection's reset row passes true.
                                ThemeSectionLambda(this@PreferencePage, !model.busy, { _, reset ->
                                    if (reset) SettingsActivity.ask(confirm, "恢复默认${if (dark) "深色" else "浅色"}主题颜色？") {
                                        store.resetThemeTokens(dark)
                                    }
                                }, store, store.themeTokens(dark), open).invoke(this, currentComposer, 0)
                            }
                        }
                        route == "layout" -> Section("布局方案") {
                            // Lists the four profiles in the order inner portrait, inner
                            // landscape, outer portrait, outer landscape, each showing its stored
                            // height.
                            for (outer in listOf(false, true)) for (landscape in listOf(false, true)) {
                                val name = (if (outer) "外屏" else "内屏") + if (landscape) "横屏" else "竖屏"
                                Link(name, SettingsNavigation.profile(outer, landscape), "高度 ${store.profile(outer, landscape).heightDp} dp")
                            }
                        }
                        route.startsWith("profile_") -> ProfilePage(route, store)
                        route == "toolbar" -> ToolbarPage(store)
                        route == "input" -> InputPage(store)
                    }
                } }
            }
            // The AI presets are separate lazy items after the page item, so they sit outside the
            // revision key and are not rebuilt with it.
            if (route == "input") aiPresetItems(this@PreferencePage)
        }
    }
}

@Composable
private fun SettingsActivity.BehaviorPage(store: SettingsStore) {
    Section("外观与反馈") {
        Menu(THEME_MODE, listOf("system", "light", "dark"), store.theme)
        Link("按键音与振动", "feedback")
        Link("浅色主题颜色", "theme_light")
        Link("深色主题颜色", "theme_dark")
    }
    Section("按键") {
        // Each switch writes the store at once; the revision bump then redraws the page with the
        // stored value.
        SwitchRow("长按输入符号", store.longPressSymbols) { store.longPressSymbols = it }
        NumberRow("长按延迟", store.longPressDelay, " 毫秒") { store.longPressDelay = it }
        Menu(SYMBOL_HINTS, listOf("all", "digits", "hidden"), store.symbolHints)
        SwitchRow("左右滑动删除", store.swipeDelete) { store.swipeDelete = it }
    }
    Section("输入") {
        SwitchRow("四码自动上屏", store.fourCodeAutoCommit) { store.fourCodeAutoCommit = it }
        SwitchRow("英文补全", store.englishCompletion) { store.englishCompletion = it }
        SwitchRow("中英文之间自动空格", store.autoChineseSpacing) { store.autoChineseSpacing = it }
        NumberRow("候选字号", store.candidateTextSize, " sp") { store.candidateTextSize = it }
        NumberRow("展开候选字号", store.expandedCandidateTextSize, " sp") { store.expandedCandidateTextSize = it }
        NumberRow("剪贴板保留条数", store.clipboardLimit) { store.clipboardLimit = it }
    }
    Section("模糊拼音") {
        SwitchRow("模糊拼音", store.fuzzyPinyin) { store.fuzzyPinyin = it }
        val pairs = store.fuzzyPairs
        // The pair switches are disabled while fuzzy pinyin itself is off, but they keep their
        // stored on or off states.
        SettingsStore.fuzzyPairIds.forEach { id ->
            SwitchRow(id.replace("_", " = "), id in pairs, store.fuzzyPinyin) { store.fuzzyPairs = if (it) pairs + id else pairs - id }
        }
    }
}

@Composable
private fun SettingsActivity.ProfilePage(route: String, store: SettingsStore) {
    // A route containing "outer" and ending in "landscape" gives (true, true); a route with
    // neither gives the inner portrait profile (false, false).
    val (outer, landscape) = profileKey(route)
    val profile = store.profile(outer, landscape)
    Card(Modifier.fillMaxWidth()) {
        KeySizeSectionLambda(this@ProfilePage, profile, store, !model.busy, outer).invoke(this, currentComposer, 0)
    }
    // These three working values are created again whenever the stored profile changes, so after a
    // save they start from the stored dp values.
    val floatingWidth = remember(profile) { mutableFloatStateOf(profile.floatingWidthDp.toFloat()) }
    val floatingHeight = remember(profile) { mutableFloatStateOf(profile.floatingHeightDp.toFloat()) }
    val splitGap = remember(profile) { mutableFloatStateOf(profile.splitGapDp.toFloat()) }
    // The menu's open state and the pending field name are kept per route, so each profile page
    // starts closed and with nothing pending.
    val expanded = remember(route) { mutableStateOf(false) }
    val pending = remember(route) { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth()) {
        ContainerSizeSectionLambda(
            !model.busy,
            { title, value, dismissed -> askNumber(title, value.toInt(), dismissed) { n -> pending.value?.let { store.saveField(outer, landscape, it, n) } } },
            this@ProfilePage,
            { _ -> store.saveProfile(outer, landscape, store.profile(outer, landscape).copy(floatingWidthDp = floatingWidth.floatValue.toInt(), floatingHeightDp = floatingHeight.floatValue.toInt(), splitGapDp = splitGap.floatValue.toInt())) },
            { pending.value = null },
            expanded, pending, "悬浮与分体", floatingWidth, floatingHeight, splitGap,
        ).invoke(this, currentComposer, 0)
    }
}

@Composable
private fun SettingsActivity.ToolbarPage(store: SettingsStore) {
    // The toolbar preview uses the stored theme mode, with the system setting used when the mode
    // follows the system.
    val dark = store.isDark(isSystemInDarkTheme())
    // Created once for the life of this composition; its preview keeps the dark value from the
    // first composition.
    val editor = remember { ToolbarEditor(this, store, KeyboardScreen(this, dark)) { toolNames[it] ?: it } }
    // Closes the editor when the page leaves the composition.
    DisposableEffect(editor) { onDispose { editor.close() } }
    // The factory runs once, and the editor fills the vertical container it is given.
    AndroidView({ context -> LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; editor.show(this) } }, Modifier.fillMaxWidth())
}

@Composable
private fun SettingsActivity.InputPage(store: SettingsStore) {
    // Each field copies from this draft and replaces the whole of model.apiDraft, so the fields
    // edit one shared draft and nothing is stored until Save.
    val draft = model.apiDraft
    fun edit(next: ApiConfiguration) { model.apiDraft = next }
    Section("Grok（AI 写作）") {
        Field("Grok 接口地址", draft.grokUrl) { edit(draft.copy(grokUrl = it)) }
        Field("Grok API Key", draft.grokKey, true) { edit(draft.copy(grokKey = it)) }
        // Lists the models for the URL and key in the draft; the row is disabled while the model
        // is busy.
        ValueRow("获取模型", if (model.apiModels.isEmpty()) "用当前地址与密钥列出可用模型" else "已列出 ${model.apiModels.size} 个模型", !model.busy) {
            model.fetchApiModels()
        }
        Menu(GROK_MODEL, model.apiModels, draft.grokModel)
    }
    Section("语音识别（在线）") {
        Field("语音接口地址", draft.voiceUrl) { edit(draft.copy(voiceUrl = it)) }
        Field("语音 API Key", draft.voiceKey, true) { edit(draft.copy(voiceKey = it)) }
        Field("语音模型", draft.voiceModel) { edit(draft.copy(voiceModel = it)) }
    }
    Section("Google 翻译") {
        Field("Google 接口地址", draft.googleUrl) { edit(draft.copy(googleUrl = it)) }
        Field("Google API Key", draft.googleKey, true) { edit(draft.copy(googleKey = it)) }
        Field("Google 翻译模型", draft.googleModel) { edit(draft.copy(googleModel = it)) }
    }
    Section("保存") {
        ValueRow("保存 API 配置", "", !model.busy) {
            // The var is shared by both lambdas: the save block puts the configuration returned by
            // apiStore.save into it, and the other lambda writes that value back as the draft.
            var saved = draft
            model.task({ model.apiDraft = saved; model.message = "API 配置已保存" }) { saved = model.apiStore.save(draft) }
        }
        ValueRow("清除 API 配置", "", !model.busy) {
            // After clearing, the draft is reloaded from the store and the listed models are
            // emptied, since they belonged to the old key.
            model.task({ model.loadApi(); model.apiModels = emptyList(); model.message = "API 配置已清除" }) { model.apiStore.clear() }
        }
    }
    Section("翻译与语音") {
        Menu(SOURCE, listOf("auto") + languages, store.translationSource)
        Menu(TARGET, languages, store.translationTarget)
        Menu(VOICE_MODE, listOf("offline", "ai"), store.voiceMode)
        SwitchRow("语音识别后自动翻译", store.voiceAutoTranslate) { store.voiceAutoTranslate = it }
        SwitchRow("AI 结果自动替换", store.aiAutoApply) { store.aiAutoApply = it }
    }
    Section("自定义 AI") {
        // A ContentEdit with only the kind opens the editor for a new preset.
        ValueRow("添加自定义 AI", "名称、提示词与推理强度", !model.busy) { model.edit = ContentEdit("custom_ai") }
    }
}

/** The custom AI presets as lazy items: the preset card with its key and content-type lambdas; a tap edits one. */
private fun androidx.compose.foundation.lazy.LazyListScope.aiPresetItems(activity: SettingsActivity) {
    // The list, the card content and the key and type lambdas are built once per call, from the
    // same presets list.
    val presets = activity.model.aiPresets
    val card = AiPresetItemContent(presets, activity, activity.confirm)
    // Items are keyed by preset id, so a preset keeps its item state when the list is reordered.
    items(presets.size, AiPresetKeyLambda({ it.id }, presets), AiPresetTypeLambda(AiPresetNoneLambda, presets)) { index ->
        val preset = presets[index]
        Box(Modifier.clickable(!activity.model.busy) {
            // Opens the editor filled with this preset's id, name, prompt and reasoning effort;
            // the id marks it as an edit of this preset, not a new one.
            activity.model.edit = ContentEdit("custom_ai", preset.id, TextFieldValue(preset.name), TextFieldValue(preset.prompt), preset.reasoningEffort)
        }) { card(this@items, index, currentComposer, 0) }
    }
}

/** The voice setup page that VoiceSetupActivity opens on. */
@Composable
internal fun SettingsActivity.VoiceSetupPage() {
    val store = model.settings
    // Starts from the current grant, and the launcher result below updates it.
    var granted by remember { mutableStateOf(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks for the microphone once, when the page first appears, and only if it has not been
    // granted yet.
    LaunchedEffect(Unit) { if (!granted) permission.launch(Manifest.permission.RECORD_AUDIO) }
    // Starts from the import's current state, so an import already running shows at once.
    var state by remember { mutableStateOf(ModelImportTransfer.state) }
    // The import outlives the page; its state is observed only while the page is shown.
    DisposableEffect(Unit) {
        // The same observer instance is attached and detached, so no leftover observer keeps
        // updating this page after it closes.
        val observer: (ModelImportCoordinator.State) -> Unit = { state = it }
        ModelImportTransfer.attach(observer)
        onDispose { ModelImportTransfer.detach(observer) }
    }
    // Checks the installed model again every time the import state changes, so a finished import
    // shows as installed.
    val installed = remember(state) { ModelRepository(this).isInstalled() }
    // A cancelled folder picker returns null and starts nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) ModelImportTransfer.start(this, tree)
    }
    CompositionLocalProvider(LocalRoute provides "voice") {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Section("麦克风") {
                // The row is disabled once the permission is granted, and the grant text is then
                // shown without a summary.
                ValueRow(if (granted) "麦克风权限已授予" else "授予麦克风权限", if (granted) "" else "语音输入需要录音权限", !granted) {
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                }
                // The revision key redraws the menu with the stored voice mode after a pick.
                key(model.revision) { Menu(VOICE_MODE, listOf("offline", "ai"), store.voiceMode) }
            }
            Section("离线语音模型") {
                Text(if (installed) "模型已安装" else "模型未安装", Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                Text("下载地址：${ModelRepository.DOWNLOAD_URL}", Modifier.padding(horizontal = 16.dp), MiuixTheme.colorScheme.onSurfaceSecondary, 13.sp)
                // Importing cannot be started again while an import is Running.
                ValueRow("导入模型文件夹", "选择包含 model.int8.onnx 和 tokens.txt 的文件夹", state !== ModelImportCoordinator.State.Running) {
                    picker.launch(null)
                }
                // A Failure shows its own message; any state not listed gives an empty text, and
                // nothing is drawn for it.
                val status = when (val s = state) {
                    ModelImportCoordinator.State.Running -> "正在导入模型…"
                    ModelImportCoordinator.State.Success -> "模型导入完成"
                    is ModelImportCoordinator.State.Failure -> s.message
                    else -> ""
                }
                if (status.isNotEmpty()) Text(status, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), MiuixTheme.colorScheme.primary)
            }
        }
    }
}

/** Picks the container preset [label], closes the menu and loads its width, height and split gap. */
fun SettingsActivity.Companion.selectContainer(
    label: String, expanded: MutableState<Boolean>, floatingWidth: MutableFloatState, floatingHeight: MutableFloatState,
    splitGap: MutableFloatState,
): Any? {
    // A label not in containerPresets returns null and changes nothing. "标准", for example, sets
    // 340, 260 and 60 and returns the label.
    val (width, height, gap) = containerPresets[label] ?: return null
    floatingWidth.floatValue = width
    floatingHeight.floatValue = height
    splitGap.floatValue = gap
    // Closes the preset menu once the values are loaded.
    expanded.value = false
    return label
}

/**
 * The floating container and split gap of the page's layout profile. A preset from the menu loads floatingWidth,
 * floatingHeight and splitGap and [onChange] saves them; a value row puts its profile field in [pending] and asks for the
 * number through [editValue] (title, current value, run when the dialog closes: [onDismiss]).
 */
fun SettingsActivity.Companion.containerSizeSection(
    enabled: Boolean, editValue: (String, String, () -> Unit) -> Unit, activity: SettingsActivity,
    onChange: (String) -> Unit, onDismiss: () -> Unit, expanded: MutableState<Boolean>, pending: MutableState<String?>,
    title: String, floatingWidth: MutableFloatState, floatingHeight: MutableFloatState, splitGap: MutableFloatState,
    scope: ColumnScope, composer: Composer, changed: Int,
): Any? {
    // Reads the profile through LocalRoute, so this must run under the route that PreferencePage
    // provides.
    val content: @Composable () -> Unit = {
        val (outer, landscape) = profileKey(LocalRoute.current)
        val profile = activity.model.settings.profile(outer, landscape)
        Heading(title)
        val preset = containerPresets.entries.firstOrNull { it.value == Triple(floatingWidth.floatValue, floatingHeight.floatValue, splitGap.floatValue) }?.key
        ValueRow("预设尺寸", preset ?: "自定义", enabled) { expanded.value = !expanded.value }
        if (expanded.value) containerPresets.keys.forEach { label ->
            ValueRow(label, "", enabled) { if (ContainerSelectLambda(label, expanded, floatingWidth, floatingHeight, splitGap)() != null) onChange(label) }
        }
        listOf(
            Triple("悬浮宽度", "floatingWidthDp", floatingWidth.floatValue.toInt()), Triple("悬浮高度", "floatingHeightDp", floatingHeight.floatValue.toInt()),
            Triple("悬浮位置 X", "floatingXDp", profile.floatingXDp), Triple("悬浮位置 Y", "floatingYDp", profile.floatingYDp),
            Triple("分体间距", "splitGapDp", splitGap.floatValue.toInt()),
        ).forEach { (name, field, value) ->
            ValueRow(name, "$value dp", enabled) { pending.value = field; editValue(name, value.toString(), onDismiss) }
        }
        Box(Modifier.size(8.dp))
    }
    // Runs the content with the caller's composer, so its rows join the caller's composition;
    // scope and changed are not used.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 0)
    return null
}

/** A dropdown menu: [title] with the current [subtitle]; a picked item goes where the title says (see pick). */
fun SettingsActivity.Companion.itemMenuSection(
    expanded: MutableState<Boolean>, items: List<String>, title: String, subtitle: String, activity: SettingsActivity,
    scope: ColumnScope, composer: Composer, changed: Int,
): Any? {
    // The menu row is disabled when there are no items; a tap opens or closes the list.
    val content: @Composable () -> Unit = {
        ValueRow(title, subtitle, items.isNotEmpty()) { expanded.value = !expanded.value }
        if (expanded.value) items.forEach { item ->
            Text(
                choice(item),
                Modifier.fillMaxWidth().clickable(role = Role.Button) { expanded.value = false; activity.pick(title, item) }
                    .padding(start = 32.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
                MiuixTheme.colorScheme.primary,
            )
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 0)
    return null
}

/** Key height and gaps of [profile], the layout profile of the page's route; saveProfile clamps them. */
fun SettingsActivity.Companion.keySizeSection(
    activity: SettingsActivity, profile: SettingsStore.LayoutProfile, store: SettingsStore, enabled: Boolean,
    outer: Boolean, scope: ColumnScope, composer: Composer, changed: Int,
): Any? {
    // Landscape comes from the route and outer from the parameter; both choose the profile that
    // saveField writes.
    val content: @Composable () -> Unit = {
        val landscape = profileKey(LocalRoute.current).second
        Heading(if (outer) "按键尺寸（外屏）" else "按键尺寸（内屏）")
        listOf(
            Triple("键盘高度", "heightDp", profile.heightDp), Triple("左右留白", "sideGapDp", profile.sideGapDp),
            Triple("底部留白", "bottomGapDp", profile.bottomGapDp),
        ).forEach { (name, field, value) ->
            ValueRow(name, "$value dp", enabled) {
                // The dialog starts from the value shown in the row; saveField reads the stored
                // profile again before it copies the field in.
                activity.askNumber(name, value) { store.saveField(outer, landscape, field, it) }
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 0)
    return null
}

/**
 * The theme colours of the page (light or dark): a row per token opens its colour dialog while [openToken] holds the
 * token's index; the last row asks [onReset] to reset (Boolean true).
 */
fun SettingsActivity.Companion.themeSection(
    activity: SettingsActivity, enabled: Boolean, onReset: (Modifier, Boolean) -> Unit, store: SettingsStore,
    tokens: SettingsStore.ThemeTokens, openToken: MutableState<Int>, scope: ColumnScope, composer: Composer, changed: Int,
): Any? {
    // Light or dark is decided by the route; every token id must be in the asMap result, because
    // getValue throws on a missing one.
    val body: @Composable () -> Unit = {
        val dark = LocalRoute.current == "theme_dark"
        val values = tokens.asMap()
        Card(Modifier.fillMaxWidth()) {
            Heading(if (dark) "深色主题颜色" else "浅色主题颜色")
            // The index is shared by themeLabels, the colour dialog and openToken.
            SettingsStore.themeTokenIds.forEachIndexed { index, id ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled, role = Role.Button) { openToken.value = index }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A swatch in the stored colour, next to its label and hex text.
                    Box(Modifier.size(28.dp).background(hexColor(values.getValue(id)), RoundedCornerShape(8.dp)))
                    Text(themeLabels[index], Modifier.weight(1f).padding(horizontal = 12.dp))
                    Text(values.getValue(id), color = MiuixTheme.colorScheme.onSurfaceSecondary, fontSize = 13.sp)
                }
            }
            // Passes true so that PreferencePage's callback asks for a reset.
            ValueRow("恢复默认颜色", "", enabled) { onReset(Modifier, true) }
        }
        val open = openToken.value
        if (open >= 0) DisposableEffect(open, dark) {
            val id = SettingsStore.themeTokenIds[open]
            // Clears openToken only if it still points at this token, so a dialog closed because
            // another token was picked does not clear the new choice.
            val dialog = activity.colorDialog(dark, id, themeLabels[open], values.getValue(id)) { if (openToken.value == open) openToken.value = -1 }
            // Leaving the page or changing the key closes the dialog, which also runs the dismiss
            // callback above.
            onDispose { dialog.dismiss() }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit)(composer, 0)
    return null
}
