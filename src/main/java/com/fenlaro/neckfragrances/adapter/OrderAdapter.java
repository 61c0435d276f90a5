/*
 * Lists orders with their shop name, date, totals, code and a not-synced sign. Orders whose amount
 * is "9" are drawn struck through. A tap opens OrderDetailActivity for a result. A long press can
 * mark an unsynced, recent productive order as deleted. It does this through AppDatabaseHelper,
 * then strikes the row through and schedules a data sync job. Orders whose amount is "0" are zero
 * orders and can be neither opened nor deleted.
 */
package com.fenlaro.neckfragrances.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.app.OrderDetailActivity;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.model.OrderDetails;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
	FragmentActivity activity;
	List<OrderDetails> orders;
	/**
	 * Created lazily on the first getView and reused after that.
	 */
	private LayoutInflater inflater;


	public OrderAdapter(List<OrderDetails> orders,
			FragmentActivity activity) {
		super();
		this.activity = activity;
		this.orders=orders;
	}
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrderDetails order = orders.get(position);
		
		final String orderType;
		
		if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent and reused as-is when convertView is supplied. The child
        // views are looked up again on every call because no holder is cached.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.order_cust, null);
		
		TextView orderDate, totalQty, grandTotal, shopName, orderId;
		shopName = convertView.findViewById(R.id.shop_name);
		orderDate = convertView.findViewById(R.id.order_date);
		grandTotal = convertView.findViewById(R.id.grand_total);
		totalQty = convertView.findViewById(R.id.total_qty);
		orderId = convertView.findViewById(R.id.order_code);
		RelativeLayout mainLayout = convertView.findViewById(R.id.mMain);
		ImageView notSyncSign = convertView.findViewById(R.id.notSyncSign);
		
		
		// The amount field acts as the order type here. "9" means struck through and "0" means a
		// zero order.
		orderType = order.getAmount();
		
		// Upper-cases the first letter of the reference. A null or empty reference throws, the
		// exception is printed, and the reference is shown as it is.
		try {
			StringBuilder sb = new StringBuilder(order.getReference());
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			shopName.setText(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			shopName.setText(order.getReference());
		}
		// OrderDetails getters map to labels as follows: note is the date, code is the grand
		// total, date is the total quantity, and title is the order code.
		orderDate.setText("Order Date : "+order.getNote());
		grandTotal.setText("Grand Total : "+order.getCode());
		totalQty.setText("Total Qty. : "+order.getDate());
		orderId.setText("Order Code :"+order.getTitle());
		
		// The status is trimmed and parsed as an int, and only 1 hides the not-synced sign. A
		// non-numeric status throws NumberFormatException.
		if (Integer.parseInt(order.getStatus().trim()) == 1) {
			notSyncSign.setVisibility(View.GONE);
		} else {
			notSyncSign.setVisibility(View.VISIBLE);
		}
		
		if(orderType.equals("9")) {
			shopName.setPaintFlags( shopName.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			orderId.setPaintFlags( orderId.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else{
			shopName.setBackground(null);
			shopName.setPaintFlags( shopName.getPaintFlags()&(~ Paint.STRIKE_THRU_TEXT_FLAG));
			orderId.setPaintFlags( orderId.getPaintFlags()&(~ Paint.STRIKE_THRU_TEXT_FLAG));
		}
		
		
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The same mapping is passed as extras. The title goes in as both "id" and
				// "order_id", and the activity is started with request code 111.
				if(orderType.equals("0")){
					Toast.makeText(activity, "Zero Order Found", Toast.LENGTH_SHORT).show();
				}
				else {
					Intent intent = new Intent(activity, OrderDetailActivity.class);
					intent.putExtra("id", order.getTitle());
					intent.putExtra("shop_name", order.getReference());
					intent.putExtra("order_id", order.getTitle());
					intent.putExtra("total_qty", order.getDate());
					intent.putExtra("grand_total", order.getCode());
					intent.putExtra("date", order.getNote());
					intent.putExtra("order_type", order.getAmount());
					intent.putExtra("order_status", order.getStatus());
					activity.startActivityForResult(intent, 111);
				}
			}
		});
		
		mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Checks run in this order: a zero order is refused, a synced order (status 1) is
				// refused, then only an order the database reports as a recent productive order
				// gets the confirmation dialog.
				if(orderType.equals("0")){
					Toast.makeText(activity,"Could Not Delete Zero Order",Toast.LENGTH_SHORT).show();
				}
				else if(Integer.parseInt(order.getStatus().trim()) == 1) {
					Toast.makeText(activity,"Sorry!!! You Can Not Modify This Order.",Toast.LENGTH_SHORT).show();
				}
				else {
					final String orderCode = order.getTitle();
					final AppDatabaseHelper dbHelper = new AppDatabaseHelper(activity);
					final SQLiteDatabase db = dbHelper.getReadableDatabase();
					
					if(dbHelper.isRecentProductiveOrder(db, orderCode)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("Please Note : Once You Mark As Deleted You Could not able to revert back. \n\nAre you sure you want to mark this order as Deleted?");
						builder.setPositiveButton("Mark As Deleted", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The row is struck through and the sync job scheduled only when
								// markOrderForResync succeeds. On failure the dialog stays open
								// and a toast is shown.
								if(dbHelper.markOrderForResync(db, orderCode)) {
									shopName.setPaintFlags( shopName.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
									orderId.setPaintFlags( orderId.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
									
									JobSchedulerHelper.scheduleDataSyncJob(activity.getApplicationContext());
									dialog.dismiss();
								} else {
									Toast.makeText(activity, "Sorry!!! Error While Marking Deleted.", Toast.LENGTH_SHORT).show();
								}
							}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						builder.create().show();
					} else {
						Toast.makeText(activity,"Sorry!!! You Can Not Modify This Order.",Toast.LENGTH_SHORT).show();
					}
				}
				
				// Returning true consumes the long press, so the tap listener does not also fire
				// for the same gesture.
				return true;
			}
		});
		return convertView;
	}

}
