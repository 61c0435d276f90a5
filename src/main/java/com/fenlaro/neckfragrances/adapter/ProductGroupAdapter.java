/*
 * Supplies group headers for an ExpandableListView from a list of group names. Each group has
 * exactly one child, which is a new, empty ExpandedListView. Both input lists are copied into new
 * lists in the constructor. Group ids and child ids are the positions themselves.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlaro.neckfragrances.R;

import java.util.ArrayList;
import java.util.List;

public class ProductGroupAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private List<String> groupList, childList;
	
	public ProductGroupAdapter(Context activity, List<String> groups, List<String> products){
		super();
		this.context = activity;
		
		// Copies the passed lists, so adding to or removing from the caller's lists after
		// construction does not change this adapter.
		groupList = new ArrayList<>();
		childList = new ArrayList<>();
		
		groupList.addAll(groups);
		childList.addAll(products);
	}

	/**
	 * Indexed by group position, so childList needs at least as many entries as groupList.
	 */
	public Object getChildLabel(int groupPosition) {
		return childList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the child position itself, not a data object.
		return childPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Ignores convertView and creates a fresh ExpandedListView with no adapter on every call.
		ExpandedListView expListView = new ExpandedListView(context);

		return expListView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group, whatever the data.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		String child = (String) getChildLabel(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_product_type_group, parent, false);
		}
		
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_arrow);
		// Hides the arrow on every header, including expanded ones, and shows the title in upper
		// case.
		iv.setVisibility(View.GONE);
		lblListHeader.setText(headerTitle.toUpperCase());
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
