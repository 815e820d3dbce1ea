package com.algolia.search;

/**
 * Stand-in for the Algolia offline search SDK (not published): what an index ranks its hits by.
 */
public enum RankingCriteria {
    /** The records' own order (Indexable.compare), as they were when published. */
    SCORE_INDEXING_TIME
}
