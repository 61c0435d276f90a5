/*
 * An ExpandableListView whose onMeasure ignores the parent's specs and always measures within
 * fixed AT_MOST bounds of 960 by 20000 pixels.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.Context;
import android.widget.ExpandableListView;

public class ExpandedListView extends ExpandableListView {
	
	public ExpandedListView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasuredSpec = MeasureSpec.makeMeasureSpec(960, //hard-coded, reasonably large number 
				MeasureSpec.AT_MOST);
		
		int heightMeasuredSpec = MeasureSpec.makeMeasureSpec(20000, //hard-coded, reasonably large number 
				MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
	}
}
