package io.secure.keyboard.engine

/**
 * Origin of an offline candidate.
 */
enum class Source {
    WUBI,
    PINYIN,
    ENGLISH,
    BUILTIN,
}
