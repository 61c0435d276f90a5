/*
 * Static fields that any class can read or change: a running total, an item count, cart items
 * keyed and kept in insertion order, and the current selection.
 */
package com.fenlaro.neckfragrances.adapter;

import com.fenlaro.neckfragrances.model.CartItem;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppState {
	public static Double total = 0.00;
	public static Integer count = 0;
	public static Map<String, CartItem> items = new LinkedHashMap<>();
	
	public static String selectedId = null;
	public static String selectedName = null;
	public static int selectedPosition = 0;
	
	/**
	 * Putting a key that is already present replaces its item but keeps the key's original place
	 * in the order.
	 */
	public static void addItem(String key, CartItem item){
		items.put(key, item);
	}
}
