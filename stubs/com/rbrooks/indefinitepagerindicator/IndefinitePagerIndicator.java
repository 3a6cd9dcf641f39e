// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.rbrooks.indefinitepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the pager indicator library's view: one dot per page of the attached RecyclerView,
 * the page nearest the list's centre drawn dark, redrawn as the list scrolls.
 */
public class IndefinitePagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            invalidate();
        }
    };

    /**
     * attrs go only to View; the library reads the dot count, radius, spacing and colours from
     * them.
     */
    public IndefinitePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        spacing = 4 * radius;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return recyclerView == null || recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
    }

    /** The adapter position of the child whose centre is nearest the list's centre. */
    private int currentPage() {
        int page = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - recyclerView.getWidth() / 2f);
            int position = recyclerView.getChildAdapterPosition(child);
            if (distance < best && position != RecyclerView.NO_POSITION) {
                best = distance;
                page = position;
            }
        }
        return page;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (pageCount() * spacing), widthMeasureSpec),
                resolveSize((int) (2 * spacing), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) return;
        int current = currentPage();
        float start = (getWidth() - (count - 1) * spacing) / 2f;
        // Every page gets a dot here; the library shows a limited number of dots and fades the
        // ones at the edges.
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.parseColor("#424242") : Color.parseColor("#BDBDBD"));
            canvas.drawCircle(start + i * spacing, getHeight() / 2f, radius, paint);
        }
    }
}
