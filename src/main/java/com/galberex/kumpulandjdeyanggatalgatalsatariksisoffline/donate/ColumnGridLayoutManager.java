/*
 * Grid layout manager that, on tablets, adjusts the column count so each column in the
 * RecyclerView is about as wide as a column would be with the requested count spread across the
 * full screen. The requested count stays in spanCount, while the computed one goes only to the
 * superclass. The count is computed when the manager is attached. If the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout. The view is held through a
 * weak reference that is dropped on detach.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Base count last passed to setSpanCount; calculateSpanCount starts from it and never writes
	 * it.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}
	
	/**
	 * Tries counts from the base up to the base plus eight and keeps the one whose column width is
	 * nearest the target, stopping at the first count that does worse than the best so far. Phones
	 * and a missing view get the base; a zero width also gets the base and defers the work to a
	 * listener. Example: screen 1200 and base 3 give a target of 400; a 2000-wide view gives 666,
	 * 500, 400, 333 for counts 3 to 6, so the loop stops at 6 and returns 5.
	 */
	protected final int calculateSpanCount(int spanCount)
	{
		int calculatedSpanCount = spanCount;
		RecyclerView recyclerView = recyclerViewRef.get();

		if(recyclerView != null)
		{
			if(recyclerView.getWidth() != 0)
			{
				Context context = recyclerView.getContext();
				
				if(DisplayUtils.isTablet(context))
				{
					int minimumDifference = Integer.MAX_VALUE;
					int maximumSpanCount = spanCount + 9, previousDifference = Integer.MAX_VALUE;
					int screenWidth = DisplayUtils.getScreenWidth(context);
					int width = recyclerView.getWidth();
					int screenColumnWidth = screenWidth / spanCount;

					// Pick the span count whose column width is closest to the screen's column width
					for(int currentSpanCount = spanCount; currentSpanCount < maximumSpanCount; currentSpanCount++)
					{
						int columnWidth = width / currentSpanCount;
						
						int difference = Math.abs(columnWidth - screenColumnWidth);
						if(difference < minimumDifference)
						{
							minimumDifference = difference;
							previousDifference = difference;
							calculatedSpanCount = currentSpanCount;
						}
						else if(difference > previousDifference)
							break;
					}
				}
				else
					recyclerView.getWidth();
			}
			else
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
		}
		
		return calculatedSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		// The reference must be set before calculateSpanCount runs, because that method reaches
		// the view only through it.
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// The computed count goes to the superclass only, so spanCount stays the requested base
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		
		// After this, a later calculation finds no view and keeps the base count.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Storing the value here makes it the base for any later recalculation.
		this.spanCount = spanCount;
	}

	/**
	 * Registered only when the view had zero width at calculation time; it holds its view strongly
	 * until it runs.
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use
			// the deprecated name; removing the listener first makes it run once.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			// Calls the superclass setter so spanCount stays the base; if the width is still zero,
			// calculateSpanCount registers a fresh listener.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
