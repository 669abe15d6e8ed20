/*
 * Stand-in for com.rubensousa.dpadrecyclerview (served by no registry), written from the app's calls.
 * The keyline of the list: offset plus fraction of its size. The edge tells whether the list's end
 * holds (MAX, MIN_MAX) or its last item may scroll to the keyline; the start always holds, and the
 * keyline preference is not read.
 */
package com.rubensousa.dpadrecyclerview;

public class ParentAlignment {

    public enum Edge { NONE, MIN, MAX, MIN_MAX }

    final Edge edge;
    final int offset;
    final float fraction;
    final boolean isFractionEnabled;

    /**
     * preferKeylineOverEdge is dropped here; the library's ParentAlignment keeps it as a property.
     */
    public ParentAlignment(Edge edge, int offset, float fraction, boolean isFractionEnabled,
                           boolean preferKeylineOverEdge) {
        this.edge = edge;
        this.offset = offset;
        this.fraction = fraction;
        this.isFractionEnabled = isFractionEnabled;
    }
}
