/*
 * Binds the preference to a hand-built row whose title view is set to a single line, then expects
 * more than one line allowed after binding. A row with no title view must bind without throwing.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
	@Test
	public void boundTitleMayWrapAndARowWithoutTitleBinds()
	{
		Context context = RuntimeEnvironment.getApplication();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need more than one line");

		LinearLayout row = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertTrue(title.getMaxLines() > 1);

		// This row has no view with android.R.id.title, so the test passes only if binding does
		// not throw.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(context)));
	}
}
