/*
 * Each predicate builds its query text only when buildQuery is called.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.predicates

/**
 * Factory of the query predicates sent to the CMS search.
 */
object Predicates {

    /**
     * Matches documents whose [path] (for example "document.type") equals [value]; builds
     * `[at(document.type, "launcher")]`.
     */
    fun at(path: String, value: String): Predicate = object : Predicate {
        // Quotes in value are escaped while path goes in as is: the value a"b gives
        // [at(document.type, "a\"b")].
        override fun buildQuery(): String = "[at($path, \"${value.replace("\"", "\\\"")}\")]"
    }
}
