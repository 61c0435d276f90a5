/*
 * Connects ExpenseListActivity's view fields to the views with matching ids in a given root view,
 * and clears them again in unbind. The constructor must run before the activity uses those fields.
 * Each lookup is required: ButterKnife's Utils throws IllegalStateException if an id is missing or
 * the view has a different type.
 */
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

public class ExpenseListActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and set to null in unbind; null marks a binding that has already been
     * cleared.
     */
    private ExpenseListActivity target;

    public ExpenseListActivity_ViewBinding(ExpenseListActivity expenseListActivity, View view) {
        this.target = expenseListActivity;
        expenseListActivity.fab = Utils.findRequiredViewAsType(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
        expenseListActivity.rvExpense = Utils.findRequiredViewAsType(view, R.id.rv_expense, "field 'rvExpense'", RecyclerView.class);
        expenseListActivity.mProgressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'mProgressBar'", LinearLayout.class);
        expenseListActivity.btnPending = Utils.findRequiredViewAsType(view, R.id.btn_pending, "field 'btnPending'", Button.class);
        expenseListActivity.btnApproved = Utils.findRequiredViewAsType(view, R.id.btn_approved, "field 'btnApproved'", Button.class);
        expenseListActivity.btnAdd = Utils.findRequiredViewAsType(view, R.id.btn_add, "field 'btnAdd'", Button.class);
        expenseListActivity.tv_empty = Utils.findRequiredViewAsType(view, R.id.tv_empty, "field 'tv_empty'", TextView.class);
    }

    @Override
    public void unbind() {
        ExpenseListActivity target = this.target;
        // A second unbind finds target null and throws instead of silently clearing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping every view reference lets the views be released along with the activity's
        // layout.
        target.fab = null;
        target.rvExpense = null;
        target.mProgressBar = null;
        target.btnPending = null;
        target.btnApproved = null;
        target.btnAdd = null;
        target.tv_empty = null;
    }
}
