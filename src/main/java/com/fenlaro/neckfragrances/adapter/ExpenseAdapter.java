/*
 * Binds ProductDetails records as expense rows. Each row shows a date taken from the weight field,
 * a type name looked up in the database from the model field, and a status label and colour taken
 * from the description field. Row taps are forwarded to an optional OnItemClickListener together
 * with the bound position.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.OnItemClickListener;
import com.fenlaro.neckfragrances.model.ProductDetails;

import java.util.List;

public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ExpenseHolder> {
	Context context;
	List<ProductDetails> expenses;
	private OnItemClickListener listener;
	/**
	 * Created once in the constructor and used on every bind to turn the model code into an
	 * expense type name.
	 */
	private AppDatabaseHelper dbHelper;
	
	public class ExpenseHolder extends RecyclerView.ViewHolder {
		private final TextView dateView, typeView, statusView;
		
		public ExpenseHolder(View itemView) {
			super(itemView);
			dateView = itemView.findViewById(R.id.tv_date);
			typeView = itemView.findViewById(R.id.tv_exp_type);
			statusView = itemView.findViewById(R.id.tv_status);
		}
	}
	
	public ExpenseAdapter(Context context, List<ProductDetails> expenses) {
		this.context = context;
		this.expenses = expenses;
		dbHelper = new AppDatabaseHelper(context);
	}
	
	@Override
	public int getItemCount() {
		return expenses.size();
	}
	
	public void setListener(OnItemClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onBindViewHolder(ExpenseHolder holder, final int position) {
		try{
			// The weight field is parsed as a long timestamp and formatted as yyyy-MM-dd. If it is
			// not numeric, the NumberFormatException branch shows the raw text instead.
			long timestamp = Long.parseLong(expenses.get(position).getWeight());
			String formattedDate = AppHelper.formatDate(timestamp, "yyyy-MM-dd");
			
			holder.dateView.setText(formattedDate);
		} catch(NumberFormatException nfe){
			holder.dateView.setText(expenses.get(position).getWeight());
			nfe.printStackTrace();
		}
		
		// Runs a database lookup on every bind, including when a row is scrolled back into view.
		holder.typeView.setText(dbHelper.getExpenseTypeName(expenses.get(position).getModel()));
		// Status codes map as "0" Pending (white), "2" Rejected (red) and "3" Approved (green).
		// Other codes show no status.
		if(expenses.get(position).getDescription().equals("0")){
			holder.statusView.setText("Pending");
			holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.white));
		} else if(expenses.get(position).getDescription().equals("2")){
			holder.statusView.setText("Rejected");
			holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.red));
		} else if(expenses.get(position).getDescription().equals("3")){
			holder.statusView.setText("Approved");
			holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.green));
		} else {
			// Clears the label so a recycled holder does not keep the previous row's status text.
			holder.statusView.setText("");
		}
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the position captured when the row was bound. Nothing happens until
				// setListener has supplied a listener.
				if(listener != null) listener.onItemClick(v, position);
			}
		});
	}
	
	@Override
	public ExpenseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense_list, parent, false);
		return new ExpenseHolder(view);
	}
}
