/*
 * Pairs the selected text with its selection epoch, so matches holds only while both are unchanged
 * and nothing has revoked the capture.
 */
package io.secure.keyboard.ai

class AiSelectionTarget {
    var text: String? = null; private set
    private var epoch = -1

    fun capture(value: String, selectionEpoch: Int) { text = value; epoch = selectionEpoch }
    fun revoke() { text = null; epoch = -1 }
    fun matches(value: String, selectionEpoch: Int) = text != null && text == value && epoch == selectionEpoch
}
