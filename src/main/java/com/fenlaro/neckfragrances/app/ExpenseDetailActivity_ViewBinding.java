/*
 * ButterKnife binding for ExpenseDetailActivity: the constructor fills each @BindView field from
 * the given root view, and unbind clears them again. findRequiredViewAsType throws if an id is
 * missing from the layout or has a different view type. A layout change therefore fails when the
 * activity binds, not on later use. The target is held only until unbind, and a second unbind
 * throws IllegalStateException.
 */
package com.fenlaro.neckfragrances.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlaro.neckfragrances.R;

public class ExpenseDetailActivity_ViewBinding implements Unbinder {
    private ExpenseDetailActivity target;

    public ExpenseDetailActivity_ViewBinding(ExpenseDetailActivity target, View view) {
        this.target = target;
        target.mProgressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'mProgressBar'", LinearLayout.class);
        target.tvExpType = Utils.findRequiredViewAsType(view, R.id.tv_exp_type, "field 'tvExpType'", TextView.class);
        target.tvExpDetail = Utils.findRequiredViewAsType(view, R.id.tv_exp_detail, "field 'tvExpDetail'", TextView.class);
        target.tvExpAmount = Utils.findRequiredViewAsType(view, R.id.tv_exp_amount, "field 'tvExpAmount'", TextView.class);
        target.tvExpApprowAmount = Utils.findRequiredViewAsType(view, R.id.tv_exp_apr_amount, "field 'tvExpApprowAmount'", TextView.class);
        target.tvExpStatus = Utils.findRequiredViewAsType(view, R.id.tv_exp_status, "field 'tvExpStatus'", TextView.class);
        target.tvExpDate = Utils.findRequiredViewAsType(view, R.id.tv_exp_date, "field 'tvExpDate'", TextView.class);
        target.btnBill = Utils.findRequiredViewAsType(view, R.id.btn_bill, "field 'btnBill'", Button.class);
        target.btnDelete = Utils.findRequiredViewAsType(view, R.id.btn_delete, "field 'btnDelete'", Button.class);
        target.ll_approv_amt = Utils.findRequiredViewAsType(view, R.id.ll_approv_amt, "field 'll_approv_amt'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ExpenseDetailActivity target = this.target;
        // Clearing target before nulling the fields makes unbind single-use.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProgressBar = null;
        target.tvExpType = null;
        target.tvExpDetail = null;
        target.tvExpAmount = null;
        target.tvExpApprowAmount = null;
        target.tvExpStatus = null;
        target.tvExpDate = null;
        target.btnBill = null;
        target.btnDelete = null;
        target.ll_approv_amt = null;
    }

}
