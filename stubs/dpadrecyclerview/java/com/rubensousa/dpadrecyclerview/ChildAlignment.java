/*
 * Stand-in for com.rubensousa.dpadrecyclerview (served by no registry), written from the app's calls.
 * Where the selected item's anchor sits: offset plus fraction of its size (baseline alignment is not
 * read).
 */
package com.rubensousa.dpadrecyclerview;

public class ChildAlignment {

    final int offset;
    final float fraction;
    final boolean isFractionEnabled;
    final boolean includePadding;

    public ChildAlignment(int offset, float fraction, boolean isFractionEnabled,
                          boolean includePadding, boolean alignToBaseline) {
        this.offset = offset;
        this.fraction = fraction;
        this.isFractionEnabled = isFractionEnabled;
        this.includePadding = includePadding;
    }
}
