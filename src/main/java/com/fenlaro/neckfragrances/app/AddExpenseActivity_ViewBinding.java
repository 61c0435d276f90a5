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

/**
 * Assigns the AddExpenseActivity view fields from activity_add_expense by id. Those fields must
 * stay non-private because this class writes them directly. The quoted field names only label the
 * binding and must match the real field names.
 */
public class AddExpenseActivity_ViewBinding implements Unbinder {
    public AddExpenseActivity_ViewBinding(AddExpenseActivity target, View source) {
        target.mProgressbar = Utils.b(source, R.id.progress_bar, "field 'mProgressbar'", LinearLayout.class);
        target.etExpDetail = Utils.b(source, R.id.et_exp_detail, "field 'etExpDetail'", EditText.class);
        target.etAmount = Utils.b(source, R.id.et_amount, "field 'etAmount'", EditText.class);
        target.ivBill = Utils.b(source, R.id.iv_bill, "field 'ivBill'", ImageView.class);
        target.ivSetImage = Utils.b(source, R.id.iv_img, "field 'ivSetImage'", ImageView.class);
        target.spExpType = Utils.b(source, R.id.sp_exp_type, "field 'spExpType'", Spinner.class);
        target.mLocationTextView = Utils.b(source, R.id.location_text, "field 'mLocationTextView'", TextView.class);
        target.btnSubmit = Utils.b(source, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    }
}
