/*
 * Immutable pairing of a row title with its options. The list is kept by reference, so changes to
 * the caller's list show up in the group.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * One row of filter options on the topic screen.
 */
public class FilterGroup {
    private final String title;
    private final List<FilterOption> options;

    public FilterGroup(String title, List<FilterOption> options) {
        this.title = title;
        this.options = options;
    }

    public String getTitle() {
        return title;
    }

    public List<FilterOption> getOptions() {
        return options;
    }
}
