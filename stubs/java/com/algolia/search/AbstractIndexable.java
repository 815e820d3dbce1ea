package com.algolia.search;

/**
 * Stand-in for the Algolia offline search SDK (not published): the base of records that need
 * nothing beyond Indexable.
 */
public abstract class AbstractIndexable implements Indexable {
}
