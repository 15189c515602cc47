/*
 * Decides whether each recognized voice segment may still be inserted at the cursor position the
 * keyboard expects. reserve runs before each commit. It drops stale or repeated segments, stops on
 * an editor or selection change and advances expectedCursor, queuing each expected cursor.
 * selectionChanged consumes editor selection updates, accepting those at the expected cursor or at
 * a queued earlier commit. Once inactive, the guard never becomes active again.
 */
package io.secure.keyboard.voice

internal class VoiceCommitGuard(
    val editorGeneration: Int,
    initialCursor: Int,
) {
  enum class Decision { COMMIT, IGNORE, STOP }

  /**
   * A negative initial cursor means the position is unknown, so the guard starts inactive.
   */
  var active: Boolean = initialCursor >= 0
    private set

  var expectedCursor: Int = initialCursor
    private set

  /**
   * Starting at -1 lets segment 0 pass; ids must strictly increase.
   */
  private var lastSegmentId = -1L
  private val pendingSelections = ArrayDeque<Int>()

  fun reserve(
      segmentId: Long,
      textLength: Int,
      currentEditorGeneration: Int,
      selectionStart: Int,
      selectionEnd: Int,
  ): Decision {
    if (!active) return Decision.STOP
    if (currentEditorGeneration != editorGeneration) return stop()
    if (segmentId <= lastSegmentId) return Decision.IGNORE
    // Any non-collapsed selection, or one away from the expected cursor, means the user moved, so
    // the guard stops.
    if (selectionStart != expectedCursor || selectionEnd != expectedCursor) return stop()

    // Recorded before the empty check, so an empty segment still uses up its id.
    lastSegmentId = segmentId
    if (textLength == 0) return Decision.IGNORE
    // From Int.MAX_VALUE - 3, a 5-character segment would overflow, so the guard stops instead.
    if (textLength < 0 || expectedCursor > Int.MAX_VALUE - textLength) return stop()
    expectedCursor += textLength
    // From cursor 10, commits of 2 and then 3 characters queue 12, then 15.
    pendingSelections.addLast(expectedCursor)
    return Decision.COMMIT
  }

  fun selectionChanged(oldStart: Int, oldEnd: Int, newStart: Int, newEnd: Int): Boolean {
    if (!active) return false
    if (newStart < 0 || newStart != newEnd) {
      cancel()
      return false
    }
    if (oldStart == newStart && oldEnd == newEnd) return true
    if (newStart == expectedCursor) {
      pendingSelections.clear()
      return true
    }
    // A cursor matching an earlier commit means the editor is still catching up.
    val eventIndex = pendingSelections.indexOf(newStart)
    // With the queue [12, 15], an update to 12 drops only 12; an update to 15 matches
    // expectedCursor and clears both.
    if (eventIndex >= 0) {
      repeat(eventIndex + 1) { pendingSelections.removeFirst() }
      return true
    }
    cancel()
    return false
  }

  fun cancel() {
    active = false
    pendingSelections.clear()
  }

  private fun stop(): Decision {
    cancel()
    return Decision.STOP
  }
}
