/*
 * Adapts a LatestPreview into a String callback that offers each text it receives.
 */
package io.secure.keyboard

import io.secure.keyboard.ai.LatestPreview

internal fun requestAiResult(preview: LatestPreview): (String) -> Unit =
    { preview.offer(it) }
