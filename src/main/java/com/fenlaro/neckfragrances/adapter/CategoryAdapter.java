/*
 * Shows one header row per CategoryGroup, each containing its own horizontal RecyclerView of that
 * group's CartItems. The outer adapter binds the capitalised category code as the title, then
 * builds a fresh ProductRecyclerAdapter for the inner list. A copy of the category list is taken
 * when the adapter is constructed.
 */
package com.fenlaro.neckfragrances.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.model.CartItem;
import com.fenlaro.neckfragrances.model.CategoryGroup;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private ArrayList<CategoryGroup> categories;
	private ArrayList<CategoryGroup> categoryCopy;
	/**
	 * Replaced on every bind, so it refers only to the inner adapter of the most recently bound
	 * category.
	 */
	private ProductRecyclerAdapter innerAdapter;
	private Activity activity;
	
	public class CategoryHolder extends RecyclerView.ViewHolder {
		protected TextView titleView;
		protected RecyclerView listView;
		
		public CategoryHolder(View v) {
			super(v);
			titleView = (TextView) v.findViewById(R.id.itemTitle);
			listView = (RecyclerView) v.findViewById(R.id.recycler_view_list);
		}
	}
	
	public CategoryAdapter(Activity activity,ArrayList<CategoryGroup> categoryList) {
		this.categories = categoryList;
		this.activity = activity;
		
		this.categoryCopy = new ArrayList<CategoryGroup>();
		this.categoryCopy.addAll(categoryList);
	}
	
	@Override
	public int getItemCount() {
		// A null category list gives zero rows instead of failing.
		return (null != categories ? categories.size() : 0);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_header_view, parent, false);
		return new CategoryHolder(v);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		CategoryHolder categoryHolder = (CategoryHolder)holder;
		CategoryGroup category = categories.get(position);
		String id = category.getCode();
		String title = category.getTitle();
		ArrayList<CartItem> singleList = category.getItems();
		
		// The title comes from the code, not the title field. For example, "PERFUME" or "perfume"
		// both become "Perfume". The code must be at least one character long, or substring(0,1)
		// throws.
		String catTitle = id.substring(0,1).toUpperCase() + id.substring(1).toLowerCase();
		
		categoryHolder.titleView.setText(catTitle);
		
		// A new inner adapter and layout manager are created on every bind, so a recycled holder
		// shows the new category's items rather than the previous ones.
		innerAdapter = new ProductRecyclerAdapter(activity, singleList );
		
		categoryHolder.listView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
		categoryHolder.listView.setLayoutManager(layoutManager);
		
		categoryHolder.listView.setAdapter( innerAdapter );
		// Turns off nested scrolling so the horizontal inner list does not take vertical scroll
		// gestures from the outer list.
		categoryHolder.listView.setNestedScrollingEnabled(false);
	}
}
