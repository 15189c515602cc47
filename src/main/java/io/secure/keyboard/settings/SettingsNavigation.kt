/*
 * Tracks the current settings route and a stack of earlier routes for back navigation. navigate
 * pushes onto the stack, pops back when the route is already in the history, and clears it at
 * HOME. back pops the stack, and when it is empty it falls to the route's parent. reset and
 * restore rebuild the stack, and unknown routes become HOME through valid.
 */
package io.secure.keyboard.settings

class SettingsNavigation {
    /**
     * Values stored per route in positions, which reset clears.
     */
    data class Position(
        val offset: Int = 0,
        val anchor: String? = null,
        val anchorOffset: Int = 0,
        val focus: String? = null,
    )

    private val stack = mutableListOf<String>()
    /**
     * This is a copy, so callers cannot change the stack through it.
     */
    val history: List<String> get() = stack.toList()
    var current = HOME
        private set
    val positions = mutableMapOf<String, Position>()
    val expandedHelp = mutableSetOf<String>()

    fun navigate(destination: String) {
        val next = valid(destination)
        // Navigating to the current route does nothing, so the same route is never pushed twice.
        if (next == current) {
            return
        }
        when {
            next == HOME -> stack.clear()
            // Going to a route already in the history pops back to it.
            stack.contains(next) -> {
                // Example: with stack [home, behavior] and current theme_dark,
                // navigate("behavior") trims the stack to [home, behavior], then removes behavior,
                // leaving [home].
                while (stack.isNotEmpty() && stack.last() != next) stack.removeAt(stack.lastIndex)
                if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
            }
            else -> stack.add(current)
        }
        current = next
    }

    fun back(): String? {
        // With an empty stack the parent route is used instead. At HOME the parent is null, so the
        // method returns null and leaves current unchanged.
        if (stack.isNotEmpty()) current = stack.removeAt(stack.lastIndex)
        else current = parent(current) ?: return null
        return current
    }

    fun reset(destination: String) {
        current = valid(destination)
        stack.clear()
        positions.clear()
        expandedHelp.clear()
        // The stack is filled with the parent chain, outermost first. For example,
        // "profile_inner_landscape" gives [home, layout].
        var ancestor = parent(current)
        while (ancestor != null) {
            stack.add(0, ancestor)
            ancestor = parent(ancestor)
        }
    }

    fun restore(
        route: String?,
        history: List<String>,
    ) {
        current = valid(route)
        stack.clear()
        // Only known routes other than current are kept. Duplicates are dropped and the saved
        // order is kept.
        history.filter { it in routes && it != current }.distinct().forEach(stack::add)
        if (current == HOME) stack.clear()
    }

    companion object {
        const val HOME = "home"
        const val RECOVERY = "recovery"
        val routes =
            setOf(
                HOME, "behavior", "layout", "toolbar", "clipboard", "phrases", "dictionary", "english_dictionary",
                "emoji", "theme_light", "theme_dark", "feedback", "input", "cleanup",
                "profile_outer_portrait", "profile_outer_landscape", "profile_inner_portrait", "profile_inner_landscape", RECOVERY,
            )

        /**
         * Null or unknown routes resolve to HOME.
         */
        fun valid(route: String?): String = route?.takeIf { it in routes } ?: HOME
        fun profile(
            outer: Boolean,
            landscape: Boolean,
        ): String = "profile_" + (if (outer) "outer" else "inner") + "_" + if (landscape) "landscape" else "portrait"

        /**
         * Profile routes go back to layout, and the theme and feedback routes go back to behavior.
         * Every other route goes back to HOME.
         */
        fun parent(route: String) =
            when {
                route == HOME -> null
                route.startsWith("profile_") -> "layout"
                route == "theme_light" || route == "theme_dark" || route == "feedback" -> "behavior"
                else -> HOME
            }
    }
}
