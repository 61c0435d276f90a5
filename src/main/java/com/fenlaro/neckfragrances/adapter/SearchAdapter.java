/*
 * Drop-down suggestions for CartItems, with a custom Filter that matches names case-insensitively.
 * A match replaces the adapter's contents through clear and add. Each row shows the capitalised
 * name. A tap reports the position and the current size of AppState.items to an optional
 * ViewEventListener.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.ViewEventListener;
import com.fenlaro.neckfragrances.model.CartItem;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter<CartItem> {
	
	private List<CartItem> allItems, filteredItems, items;
	private ViewEventListener listener;
	
	public SearchAdapter(Context context, List<CartItem> objects) {
		super(context, 0, objects);
		
		allItems = objects;
		// items is a separate copy taken at construction. Filtering always searches this full set,
		// even after publishResults has changed the adapter's contents.
		items = new ArrayList<>(allItems);
		filteredItems = new ArrayList<>(allItems);
	}
	
	public void setListener(ViewEventListener listener){
		this.listener = listener;
	}
	
	Filter filter = new Filter() {
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			CartItem item = (CartItem) resultValue;
			return item.getName();
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// A null constraint returns empty results with count 0, so publishResults leaves the
			// current list unchanged.
			if (constraint == null) return new FilterResults();
			
			// A new list each pass, so the one publishResults is still reading is left alone.
			filteredItems = new ArrayList<>();
			for(CartItem item : items) {
				// Case-insensitive substring match. For example, "ros" matches "Rose Oud" and
				// "Primrose".
				if(item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
					filteredItems.add(item);
				}
			}
			
			FilterResults results = new FilterResults();
			results.values = filteredItems;
			results.count = filteredItems.size();
			return results;
		}
		
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<CartItem> resultValue = (List<CartItem>)results.values;
			// When nothing matches, the adapter keeps showing its previous contents instead of
			// being emptied.
			if(results != null && results.count > 0) {
				clear();
				for(CartItem item : resultValue) {
					add(item);
					notifyDataSetChanged();
				}
			}
		}
	};
	
	@Override
	public Filter getFilter(){
		return filter;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_searchlist, parent, false);
		
		TextView tvsearch = convertView.findViewById(R.id.tv_search);
		// Reads the row text from allItems by position, not from getItem.
		tvsearch.setText(AppHelper.capitalize(String.valueOf(allItems.get(position).getName())));
		
		// Takes the size of AppState.items when the row is bound, and passes it to the listener
		// with the tapped position.
		final int itemCount = AppState.items.size();
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onViewEvent(v, position, itemCount);
			}
		});
		
		return convertView;
	}
}
