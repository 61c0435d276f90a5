/*
 * Shows one expense whose fields arrive as string extras on the launching intent, and finishes at
 * once if there are no extras. Views are bound by ButterKnife through
 * ExpenseDetailActivity_ViewBinding. When online, the bill button asks Get_expense_image for the
 * expense's image URLs and opens each in a viewer. The delete button is shown only while offline;
 * it removes the expense from the local database by its id, then closes the screen after a
 * message.
 */
package com.fenlaro.neckfragrances.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseDetailActivity extends AppCompatActivity {
    @BindView(R.id.btn_bill)
    Button btnBill;
    @BindView(R.id.btn_delete)
    Button btnDelete;
    @BindView(R.id.progress_bar)
    LinearLayout mProgressBar;
    @BindView(R.id.tv_exp_type)
    TextView tvExpType;
    @BindView(R.id.tv_exp_detail)
    TextView tvExpDetail;
    @BindView(R.id.tv_exp_apr_amount)
    TextView tvExpApprowAmount;
    @BindView(R.id.tv_exp_amount)
    TextView tvExpAmount;
    @BindView(R.id.ll_approv_amt)
    LinearLayout ll_approv_amt;
    @BindView(R.id.tv_exp_status)
    TextView tvExpStatus;
    @BindView(R.id.tv_exp_date)
    TextView tvExpDate;
    private AppDatabaseHelper dbHelper;
    /**
     * em_id from the intent; used both as the local delete key and in the image request.
     */
    private String expenseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_detail);
        // Must follow setContentView, so the annotated views exist when they are bound.
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = new AppDatabaseHelper(this);
        if (getIntent().getExtras() != null) {
            expenseId = getIntent().getStringExtra("em_id");
            String expDetail = getIntent().getStringExtra("em_expense_detail"),
                    expDate = getIntent().getStringExtra("em_date"),
                    expStatus = getIntent().getStringExtra("em_expense_status"),
                    expAmount = getIntent().getStringExtra("em_amount"),
                    expApprovedAmount = getIntent().getStringExtra("em_approved_amount"),
                    expType = getIntent().getStringExtra("em_expense_type");

            try {
                // em_date is parsed as a long and formatted as yyyy-MM-dd; text that is not a
                // number is shown unchanged, and a missing extra also lands in the catch because
                // parseLong(null) throws NumberFormatException.
                String dateString = AppHelper.formatDate(Long.parseLong(expDate), "yyyy-MM-dd");
                tvExpDate.setText(dateString);
            } catch (NumberFormatException nfe) {
                tvExpDate.setText(expDate);
                nfe.printStackTrace();
            }
            tvExpAmount.setText(getString(R.string.Rs) + " " + expAmount);
            tvExpApprowAmount.setText(getString(R.string.Rs) + " " + expApprovedAmount);
            // Status 0 (Pending) and 2 (Rejected) hide the approved-amount row, and 3 (Approved)
            // keeps it; any other code leaves tvExpStatus with its layout text and the row
            // visible.
            if (expStatus.equals("0")) {
                ll_approv_amt.setVisibility(View.GONE);
                tvExpStatus.setText("Pending");

            } else if (expStatus.equals("2")) {
                tvExpStatus.setText("Rejected");
                ll_approv_amt.setVisibility(View.GONE);
                tvExpAmount.setText(getString(R.string.Rs) + " " + expAmount);
            } else if (expStatus.equals("3")) {
                tvExpStatus.setText("Approved");
            }
            tvExpDetail.setText(expDetail);
            tvExpType.setText(dbHelper.getExpenseTypeName(expType));


            btnBill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppHelper.isNetworkConnected(ExpenseDetailActivity.this)) {
                        loadExpenseImages();
                    } else {
                        Toast.makeText(ExpenseDetailActivity.this, "no internet connection",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Delete is offered only while offline, judged once when the screen opens; later
            // connectivity changes do not update it.
            if (AppHelper.isNetworkConnected(this)) {
                btnDelete.setVisibility(View.GONE);
            } else {
                btnDelete.setVisibility(View.VISIBLE);
            }
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a positive deleted-row count shows the message and closes the screen; 0
                    // rows gives no feedback.
                    if (dbHelper.deleteExpenseByCode(expenseId) > 0) {
                        showMessageAndFinish("Expense successfully deleted.");
                    }
                }
            });
        } else {
            finish();
        }

    }


    /**
     * Each URL in expense_data opens its own ACTION_VIEW activity, so an expense with three images
     * starts three viewers in a row; an error reply or an empty array only hides the progress bar.
     */
    private void loadExpenseImages() {
        mProgressBar.setVisibility(View.VISIBLE);

        JSONObject postObj = new JSONObject();
        try {
            postObj.put("em_id", expenseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(postObj.toString());

        ApiRequests.postRequest(this, 0,
                AppHelper.buildApiUrl("Get_expense_image"),
                postObj, new ApiRequests.ResponseListener() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // Hidden before parsing, so the bar goes away on every reply, including
                        // error replies and malformed ones.
                        mProgressBar.setVisibility(View.GONE);
                        try {
                            if (!result.getBoolean("error")) {
                                JSONArray jsonArray = result.getJSONArray("expense_data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String url = jsonArray.getJSONObject(i).getString("expense_image");
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                    viewIntent.setData(Uri.parse(url));
                                    startActivity(viewIntent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void showMessageAndFinish(String message) {
        // Not cancelable, so only the positive button closes it, and that button also finishes the
        // activity.
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
