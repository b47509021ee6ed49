/*
 * Checks how ColumnGridLayoutManager picks its span count from the device configuration and the
 * view's width. Each test lays out a RecyclerView of a fixed width in a visible activity before
 * attaching a manager that asks for 3 spans. A tablet at 2000 px expects 5 spans and a phone keeps
 * 3. A zero-width view keeps 3 until a later layout gives it a width.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	// A laid-out RecyclerView of the given width, attached to a visible activity
	private static RecyclerView attachedView(int width)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
		// Idled so the view has its size before any layout manager is attached.
		shadowOf(Looper.getMainLooper()).idle();
		return recyclerView;
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
	public void tabletPicksSpanCountOfTheWorkedExample()
	{
		RecyclerView recyclerView = attachedView(2000);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
		recyclerView.setLayoutManager(layoutManager);
		assertEquals(5, layoutManager.getSpanCount());

		// Attached again, it starts from the requested 3, not from the 5 it computed
		recyclerView.setLayoutManager(null);
		recyclerView.setLayoutManager(layoutManager);
		assertEquals(5, layoutManager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-normal-mdpi")
	public void phoneKeepsTheGivenSpanCount()
	{
		RecyclerView recyclerView = attachedView(2000);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
		recyclerView.setLayoutManager(layoutManager);
		assertEquals(3, layoutManager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
	public void zeroWidthViewGetsItsCountFromTheLayoutListener()
	{
		RecyclerView recyclerView = attachedView(0);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
		recyclerView.setLayoutManager(layoutManager);
		assertEquals(3, layoutManager.getSpanCount());

		// The width changes after the manager is attached. The span count becomes 5 only after the
		// layout pass that idling the looper runs.
		recyclerView.getLayoutParams().width = 2000;
		recyclerView.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, layoutManager.getSpanCount());
	}
}
