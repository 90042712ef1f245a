package com.brivofen.android.ottplayer.service.cms.prismic.predicates

/**
 * A predicate to filter a query.
 */
interface Predicate {
    /**
     * @return the predicate as a string suitable for concatenation as part of
     * the query performed by Prismic to retrieve documents.
     */
    fun buildQuery(): String
}
