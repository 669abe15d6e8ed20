/*
 * Stand-in for com.rubensousa.dpadrecyclerview (served by no registry), written from the app's calls.
 * The keyline of the list: offset plus fraction of its size. The edge and the keyline preference
 * are not read: the layout manager never scrolls past the content's ends anyway.
 */
package com.rubensousa.dpadrecyclerview;

public class ParentAlignment {

    public enum Edge { NONE, MIN, MAX, MIN_MAX }

    final int offset;
    final float fraction;
    final boolean isFractionEnabled;

    public ParentAlignment(Edge edge, int offset, float fraction, boolean isFractionEnabled,
                           boolean preferKeylineOverEdge) {
        this.offset = offset;
        this.fraction = fraction;
        this.isFractionEnabled = isFractionEnabled;
    }
}
