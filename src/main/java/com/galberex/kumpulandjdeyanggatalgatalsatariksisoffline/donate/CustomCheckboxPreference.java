/*
 * Check box preference whose title may wrap onto several lines instead of being held to one; the
 * constructors only pass their arguments on to CheckBoxPreference.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defaultStyleAttr)
	{
		super(context, attrs, defaultStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defaultStyleAttr, int defaultStyleRes)
	{
		super(context, attrs, defaultStyleAttr, defaultStyleRes);
	}
	
	/**
	 * The title view is looked up after the superclass has bound it, so this setting overrides the
	 * layout's single-line value; layouts without android.R.id.title are left unchanged.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		TextView titleTextView = (TextView)holder.findViewById(android.R.id.title);
		if(titleTextView != null)
			titleTextView.setSingleLine(false);
	} 
}
