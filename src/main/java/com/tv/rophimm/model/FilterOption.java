/*
 * Immutable chip description: label is what the user sees and value is what goes to the server.
 * selected fixes only the initial state, because no setter changes it later.
 */
package com.tv.rophimm.model;

/**
 * One filter chip: its label, the value sent to the server and whether it starts selected.
 */
public class FilterOption {
    private final String label;
    private final String value;
    private final boolean selected;

    public FilterOption(String label, String value, boolean selected) {
        this.label = label;
        this.value = value;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }
}
