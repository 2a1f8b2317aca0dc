/*
 * Checks the app's start path under Robolectric. The splash activity must open Dashboard_000 only
 * after its delay and then finish. The dashboard grid must list 11 sections whose cells open their
 * activities. A landscape run checks that the grid's GridLayoutManager keeps more than two columns
 * after the grid is detached and attached again.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensDashboardAfterItsDelayAndFinishes() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // 1900 ms of main-looper time is not enough to start the next activity, while 1900 plus
        // 3200, 5100 ms in all, is. The splash delay must therefore fall between these two values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void dashboardListsEverySectionAndOpensOne() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
        assertEquals(11, grid.getAdapter().getItemCount());
        // The idle lets the grid lay out. findViewHolderForAdapterPosition returns null for a
        // position with no laid-out holder, so the next line depends on it.
        shadowOf(Looper.getMainLooper()).idle();
        // Each cell's item view is itself the TextView that shows the section title.
        TextView first = (TextView) grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(dashboard.getString(R.string.Audio149180_activity_title), first.getText().toString());

        first.performClick();
        assertEquals(Audio149180.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Position 7 may lie outside the visible area, so scrolling and idling bring its holder
        // into the layout before it is clicked.
        grid.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals(Html149188.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void aWideDashboardKeepsItsColumnCountWhenItsGridIsAttachedAgain() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        // The span count is passed as the failure message, so a failing run shows the actual
        // column count.
        assertTrue(String.valueOf(columns), columns > 2);

        ViewGroup parent = (ViewGroup) grid.getParent();
        int at = parent.indexOfChild(grid);
        // Removing the grid and adding it back at its old index detaches and reattaches it with
        // the same layout manager, and the column count must survive that.
        parent.removeView(grid);
        parent.addView(grid, at);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
