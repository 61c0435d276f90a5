package com.fenlaro.neckfragrances.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlaro.neckfragrances.R;

/**
 * This fills the activity's view fields by resource id. ButterKnife.bind in initViews must run
 * before any of these fields are read, or they stay null.
 */
public class ExpenseListActivity_ViewBinding implements Unbinder {
    public ExpenseListActivity_ViewBinding(ExpenseListActivity expenseListActivity, View view) {
        expenseListActivity.fab = Utils.b(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
        expenseListActivity.rvExpense = Utils.b(view, R.id.rv_expense, "field 'rvExpense'", RecyclerView.class);
        expenseListActivity.mProgressBar = Utils.b(view, R.id.progress_bar, "field 'mProgressBar'", LinearLayout.class);
        expenseListActivity.btnPending = Utils.b(view, R.id.btn_pending, "field 'btnPending'", Button.class);
        expenseListActivity.btnApproved = Utils.b(view, R.id.btn_approved, "field 'btnApproved'", Button.class);
        expenseListActivity.btnAdd = Utils.b(view, R.id.btn_add, "field 'btnAdd'", Button.class);
        expenseListActivity.tv_empty = Utils.b(view, R.id.tv_empty, "field 'tv_empty'", TextView.class);
    }
}
