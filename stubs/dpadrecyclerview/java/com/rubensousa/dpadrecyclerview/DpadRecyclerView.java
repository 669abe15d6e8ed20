/*
 * Stand-in for com.rubensousa.dpadrecyclerview (served by no registry), written from the app's calls.
 * A RecyclerView for the D-pad: the selected position follows focus and can be set, selection and
 * focus listeners fire, the selected item is scrolled to the alignment keyline (where the edge does
 * not hold the list's end, space after the last item lets it reach the keyline), and the focus-out
 * flags decide whether the D-pad may leave the list. Unless the code sets a layout manager, the
 * list lays itself out from the layout XML: android:orientation, app:spanCount, app:reverseLayout
 * (RecyclerView's own attributes).
 */
package com.rubensousa.dpadrecyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DpadRecyclerView extends RecyclerView {

    private static final ChildAlignment DEFAULT_CHILD = new ChildAlignment(0, 0.5f, true, false, false);
    private static final ParentAlignment DEFAULT_PARENT =
            new ParentAlignment(ParentAlignment.Edge.MIN_MAX, 0, 0.5f, true, false);

    private final List<OnViewHolderSelectedListener> selectedListeners = new ArrayList<>();
    private final List<OnViewFocusedListener> focusedListeners = new ArrayList<>();
    private ChildAlignment childAlignment = DEFAULT_CHILD;
    private ParentAlignment parentAlignment = DEFAULT_PARENT;
    private ExtraLayoutSpaceStrategy extraLayoutSpace;
    private int selectedPosition = NO_POSITION;
    /** Set by setSelectedPosition, applied once that item is laid out. */
    private int pendingSelection = NO_POSITION;
    /** Whether the list had focus when the pending selection was set (scrolling may take it away). */
    private boolean pendingFocus;
    private boolean alignedPending;
    private boolean focusOutFront = true, focusOutBack = true;
    private boolean focusOutSideFront = true, focusOutSideBack = true;
    /** While a focused child is removed, the list itself holds the focus instead of the window. */
    private boolean retainingFocus;
    /** Space after the last item, so that it can reach the keyline where the edge does not hold the end. */
    private int endSpace;
    private final ItemDecoration endSpaceDecoration = new ItemDecoration() {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull State state) {
            if (parent.getChildAdapterPosition(view) != state.getItemCount() - 1) return;
            if (getLayoutManager().canScrollHorizontally()) outRect.right = endSpace; else outRect.bottom = endSpace;
        }
    };
    /** New data invalidates every item view: the list takes the focus now, not in the layout that removes them. */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            retainFocus(getFocusedChild());
            retainingFocus = false;
        }
    };

    public DpadRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DpadRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DpadRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "focusable") == null) {
            setFocusable(true);
        }
        // As the library: the list, not RecyclerView's layout, puts the focus back after a layout
        // (handFocusOn), and a changed item is rebound in its own view, so the focus stays on it.
        setPreserveFocusAfterLayout(false);
        if (getItemAnimator() instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (getLayoutManager() == null) {
            LayoutManager.Properties p = LayoutManager.getProperties(context, attrs, defStyleAttr, 0);
            setLayoutManager(new Layout(context, Math.max(1, p.spanCount), p.orientation, p.reverseLayout));
        }
        addItemDecoration(endSpaceDecoration);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(dataObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(dataObserver);
    }

    public void setSpanCount(int spanCount) {
        if (getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
        }
    }

    public int getSelectedPosition() {
        return pendingSelection != NO_POSITION ? pendingSelection : selectedPosition;
    }

    /** Selects that item, scrolls it to the keyline and focuses it if the list has focus; -1 clears. */
    public void setSelectedPosition(int position) {
        if (position == NO_POSITION) {
            selectedPosition = NO_POSITION;
            pendingSelection = NO_POSITION;
            return;
        }
        if (getAdapter() == null || position < 0 || position >= getAdapter().getItemCount()) return;
        pendingSelection = position;
        pendingFocus = hasFocus();
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null && !isLayoutRequested()) {
            applyPendingSelection();
        } else {
            scrollToPosition(position);
        }
    }

    public void addOnViewHolderSelectedListener(OnViewHolderSelectedListener listener) {
        selectedListeners.add(listener);
    }

    public void addOnViewFocusedListener(OnViewFocusedListener listener) {
        focusedListeners.add(listener);
    }

    public void setChildAlignment(ChildAlignment alignment, boolean smooth) {
        childAlignment = alignment;
        realign(smooth);
    }

    public void setParentAlignment(ParentAlignment alignment, boolean smooth) {
        parentAlignment = alignment;
        realign(smooth);
    }

    public void setExtraLayoutSpaceStrategy(ExtraLayoutSpaceStrategy strategy) {
        extraLayoutSpace = strategy;
        requestLayout();
    }

    /** Whether the D-pad may leave the list at its start (front) and at its end (back). */
    public void setFocusOutAllowed(boolean throughFront, boolean throughBack) {
        focusOutFront = throughFront;
        focusOutBack = throughBack;
    }

    /** Whether the D-pad may leave the list across its sides (left/top and right/bottom). */
    public void setFocusOutSideAllowed(boolean throughFront, boolean throughBack) {
        focusOutSideFront = throughFront;
        focusOutSideBack = throughBack;
    }

    /** No-op: alignments here are single scrolls and are never queued. */
    public void setSmoothScrollMaxPendingAlignments(int max) {
    }

    /** No-op: D-pad moves here are never queued. */
    public void setSmoothScrollMaxPendingMoves(int max) {
    }

    // ---- selection follows focus ----

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (isComputingLayout()) {
            post(() -> {
                if (child.getParent() == this) onChildFocused(child, focused);
            });
        } else {
            onChildFocused(child, focused);
        }
    }

    private void onChildFocused(View child, View focused) {
        ViewHolder holder = getChildViewHolder(child);
        if (holder == null) return;
        for (OnViewFocusedListener l : new ArrayList<>(focusedListeners)) l.onViewFocused(holder, focused);
        int position = holder.getAbsoluteAdapterPosition();
        if (position != NO_POSITION && position != selectedPosition) select(position, holder);
    }

    private void select(int position, ViewHolder holder) {
        int old = selectedPosition;
        selectedPosition = position;
        ViewHolder oldHolder = old == NO_POSITION ? null : findViewHolderForAdapterPosition(old);
        List<OnViewHolderSelectedListener> listeners = new ArrayList<>(selectedListeners);
        if (oldHolder != null && oldHolder != holder) {
            for (OnViewHolderSelectedListener l : listeners) l.onViewHolderDeselected(this, oldHolder);
        }
        // In this stub listeners always get sub-position 0, whereas the library passes the
        // selected item's sub-position.
        for (OnViewHolderSelectedListener l : listeners) l.onViewHolderSelected(this, holder, position, 0);
        alignedPending = true;
        if (getScrollState() == SCROLL_STATE_IDLE) dispatchAligned();
    }

    private void dispatchAligned() {
        alignedPending = false;
        ViewHolder holder = selectedPosition == NO_POSITION ? null : findViewHolderForAdapterPosition(selectedPosition);
        if (holder == null) return;
        for (OnViewHolderSelectedListener l : new ArrayList<>(selectedListeners)) {
            l.onViewHolderSelectedAndAligned(this, holder, selectedPosition, 0);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && alignedPending) dispatchAligned();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingSelection();
        handFocusOn();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) handFocusOn();
    }

    /** Focus the list holds itself goes on to the selected (or first) item, once the layout pass is over. */
    private void handFocusOn() {
        post(() -> {
            if (isFocused() && getChildCount() > 0 && !isLayoutRequested()) requestFocus();
        });
    }

    private void applyPendingSelection() {
        if (pendingSelection == NO_POSITION) return;
        ViewHolder holder = findViewHolderForAdapterPosition(pendingSelection);
        if (holder == null) return;
        int position = pendingSelection;
        pendingSelection = NO_POSITION;
        scrollToKeyline(holder.itemView, false);
        if ((pendingFocus || hasFocus()) && !holder.itemView.hasFocus()) holder.itemView.requestFocus();
        if (selectedPosition != position) select(position, holder);
    }

    // ---- focus enters at the selected item; focus-out flags ----

    @Override
    public void removeView(View view) {
        retainFocus(view);
        super.removeView(view);
        retainingFocus = false;
    }

    @Override
    public void removeViewAt(int index) {
        retainFocus(getChildAt(index));
        super.removeViewAt(index);
        retainingFocus = false;
    }

    /** A layout that removes the focused child (new data) keeps the focus in the list, as the library does. */
    private void retainFocus(@Nullable View child) {
        if (child != null && child.hasFocus() && isFocusable()) {
            retainingFocus = true;
            requestFocus();
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (retainingFocus) return false;
        View selected = selectedView();
        if (selected != null && selected.requestFocus(direction, previouslyFocusedRect)) return true;
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        View selected = hasFocus() ? null : selectedView();
        if (selected != null && selected.getVisibility() == VISIBLE) {
            int before = views.size();
            selected.addFocusables(views, direction, focusableMode);
            if (views.size() > before) return;
        }
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        if (next == null || next == focused || isInside(next) || mayLeave(direction)) return next;
        return focused;
    }

    private boolean isInside(View view) {
        for (ViewParent p = view == this ? this : view.getParent(); p != null; p = p.getParent()) {
            if (p == this) return true;
        }
        return false;
    }

    private boolean mayLeave(int direction) {
        boolean vertical = true, reverse = false;
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            vertical = lm.getOrientation() == LinearLayoutManager.VERTICAL;
            reverse = lm.getReverseLayout();
        }
        boolean start = direction == (vertical ? FOCUS_UP : FOCUS_LEFT);
        boolean end = direction == (vertical ? FOCUS_DOWN : FOCUS_RIGHT);
        if (start) return reverse ? focusOutBack : focusOutFront;
        if (end) return reverse ? focusOutFront : focusOutBack;
        if (direction == (vertical ? FOCUS_LEFT : FOCUS_UP)) return focusOutSideFront;
        if (direction == (vertical ? FOCUS_RIGHT : FOCUS_DOWN)) return focusOutSideBack;
        return true;
    }

    // ---- alignment ----

    @Nullable
    private View selectedView() {
        int position = getSelectedPosition();
        return position == NO_POSITION || getLayoutManager() == null
                ? null : getLayoutManager().findViewByPosition(position);
    }

    private void realign(boolean smooth) {
        View selected = selectedView();
        if (selected != null && !isComputingLayout()) scrollToKeyline(selected, smooth);
    }

    /** Scrolls so that the child's anchor sits on the list's keyline; the ends of the content clamp it. */
    private boolean scrollToKeyline(View child, boolean smooth) {
        LayoutManager lm = getLayoutManager();
        if (lm == null || child.getParent() != this) return false;
        boolean vertical = !lm.canScrollHorizontally();
        int start = vertical ? lm.getDecoratedTop(child) : lm.getDecoratedLeft(child);
        int size = vertical ? lm.getDecoratedMeasuredHeight(child) : lm.getDecoratedMeasuredWidth(child);
        if (childAlignment.includePadding) {
            start += vertical ? child.getPaddingTop() : child.getPaddingLeft();
            size -= vertical ? child.getPaddingTop() + child.getPaddingBottom()
                    : child.getPaddingLeft() + child.getPaddingRight();
        }
        float anchor = start + childAlignment.offset
                + (childAlignment.isFractionEnabled ? childAlignment.fraction * size : 0f);
        float keyline = parentAlignment.offset
                + (parentAlignment.isFractionEnabled ? parentAlignment.fraction * (vertical ? getHeight() : getWidth()) : 0f);
        if (parentAlignment.edge == ParentAlignment.Edge.MIN || parentAlignment.edge == ParentAlignment.Edge.NONE) {
            int end = vertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
            int space = Math.max(0, Math.round(end - keyline - ((vertical ? child.getBottom() : child.getRight()) - anchor)));
            if (space != endSpace) {
                endSpace = space;
                post(this::invalidateItemDecorations);
            }
        }
        int delta = Math.round(anchor - keyline);
        if (delta == 0) return false;
        int dx = vertical ? 0 : delta, dy = vertical ? delta : 0;
        if (smooth) smoothScrollBy(dx, dy); else scrollBy(dx, dy);
        return true;
    }

    private class Layout extends GridLayoutManager {

        Layout(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        protected void calculateExtraLayoutSpace(@NonNull State state, @NonNull int[] extra) {
            if (extraLayoutSpace == null) {
                super.calculateExtraLayoutSpace(state, extra);
                return;
            }
            extra[0] = extraLayoutSpace.calculateStartExtraLayoutSpace(state);
            extra[1] = extraLayoutSpace.calculateEndExtraLayoutSpace(state);
        }

        @Override
        public boolean onRequestChildFocus(@NonNull RecyclerView parent, @NonNull State state,
                                           @NonNull View child, @Nullable View focused) {
            // Align even while a smooth scroll runs, so fast key presses keep the focus in view.
            return parent.isComputingLayout();
        }

        @Override
        public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child,
                                                     @NonNull Rect rect, boolean immediate,
                                                     boolean focusedChildVisible) {
            return scrollToKeyline(child, !immediate);
        }
    }
}
