/*
 * A LinearLayoutManager, vertical by default through the one-argument super constructor, whose
 * smooth scroll is driven by a LinearSmoothScroller with a lower time per pixel. Jumps without
 * animation are unaffected, since only smoothScrollToPosition is replaced.
 */
package ps.intro.promhd.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager whose smooth scroll runs faster than the default.
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {
    // Milliseconds per inch; the default scroller uses 25.
    private static final float MILLISECONDS_PER_INCH = 5f;

    public SpeedyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Time per pixel is the per-inch figure divided by the screen density: at 320 dpi
                // that is 5 / 320 = 0.015625 ms, so a 1000-pixel scroll takes about 15.6 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        // The scroller is created anew on each call, so a later call replaces any scroll already
        // running toward an older target.
        startSmoothScroll(scroller);
    }
}
