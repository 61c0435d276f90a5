/*
 * Connects the activity's view fields to the inflated layout and clears them again. The
 * constructor looks up each required id and casts it to the field's type, failing with an error
 * that names the field when a view is missing or has the wrong type. unbind releases every field
 * and can run only once.
 */
package com.fenlaro.neckfragrances.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlaro.neckfragrances.R;

public class AddExpenseActivity_ViewBinding implements Unbinder {
    private AddExpenseActivity target;

    /**
     * Runs when ButterKnife.bind is called. It must follow setContentView, or the lookups find no
     * views.
     */
    public AddExpenseActivity_ViewBinding(AddExpenseActivity target, View source) {
        this.target = target;
        target.mProgressbar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressbar'", LinearLayout.class);
        target.etExpDetail = Utils.findRequiredViewAsType(source, R.id.et_exp_detail, "field 'etExpDetail'", EditText.class);
        target.etAmount = Utils.findRequiredViewAsType(source, R.id.et_amount, "field 'etAmount'", EditText.class);
        target.ivBill = Utils.findRequiredViewAsType(source, R.id.iv_bill, "field 'ivBill'", ImageView.class);
        target.ivSetImage = Utils.findRequiredViewAsType(source, R.id.iv_img, "field 'ivSetImage'", ImageView.class);
        target.spExpType = Utils.findRequiredViewAsType(source, R.id.sp_exp_type, "field 'spExpType'", Spinner.class);
        target.mLocationTextView = Utils.findRequiredViewAsType(source, R.id.location_text, "field 'mLocationTextView'", TextView.class);
        target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    }

    @Override
    public void unbind() {
        AddExpenseActivity target = this.target;
        // A second unbind call throws, because the target reference is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields stops the activity from holding on to the views after unbind.
        target.mProgressbar = null;
        target.etExpDetail = null;
        target.etAmount = null;
        target.ivBill = null;
        target.ivSetImage = null;
        target.spExpType = null;
        target.mLocationTextView = null;
        target.btnSubmit = null;
    }
}
