/*
 * Shows one month of the user's expense records as a list, with the pending and approved totals
 * written on two buttons. On create the views are bound and the month and year are set to the
 * current ones. Every onResume sets them to the current ones again and loads that month: from the
 * server through the Get_expense request when a network is available, otherwise from the local
 * database through AppDatabaseHelper. The filter bottom sheet writes a chosen month and year into
 * mMonth and mYear and then loads the same way. Tapping a row opens ExpenseDetailActivity with
 * that record's fields, and the add button opens AddExpenseActivity.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.ExpenseAdapter;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.OnItemClickListener;
import com.fenlaro.neckfragrances.model.MonthItem;
import com.fenlaro.neckfragrances.model.ProductDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row-click listener for ExpenseAdapter and its own click listener for the fab and
 * add button, so both callbacks below share the activity's fields.
 */
public class ExpenseListActivity extends AppCompatActivity implements OnItemClickListener, View.OnClickListener {

    FloatingActionButton fab;
    RecyclerView rvExpense;
    LinearLayout mProgressBar;
    Button btnPending;
    Button btnApproved;
    Button btnAdd;
    TextView tv_empty;

    /**
     * Rebuilt on every load, in both the server path and the database path, rather than being
     * updated in place.
     */
    private ExpenseAdapter adapter;
    /**
     * mMonth holds the month code compared with "01" to "12" in the filter sheet, and mYear holds
     * the year as text; the filter spinners and onResume write them, and both loaders read them.
     */
    private String mMonth, mYear;
    /**
     * Reused and cleared by the server path but replaced by a new list in the database path;
     * onItemClick reads whichever list is current.
     */
    private List<ProductDetails> expenseList = new ArrayList<>();
    /**
     * Running totals for the server path only; they are zeroed at the start of each fetch so
     * repeated loads do not add up.
     */
    private double pendingTotal = 0, approvedTotal = 0;
    private AppDatabaseHelper repository;
    /**
     * Set only by the filter sheet's month spinner and used only in a log line.
     */
    private String mStrMonth;
    /**
     * Created once in initViews, so onResume keeps reading the month and year from the moment the
     * activity was created.
     */
    private Calendar calendar;

    /**
     * Resets the screen state, posts month, year and employee id to Get_expense, and fills the
     * list and totals in the response callback.
     */
    private void fetchExpensesFromServer(final String mMonth, final String mYear) {

        // Clearing first also means a failed or error response leaves an empty list, which the
        // visibility step at the end turns into the empty view.
        pendingTotal = 0;
        approvedTotal = 0;
        expenseList.clear();
        mProgressBar.setVisibility(View.VISIBLE);

        JSONObject jsonBodyObj = new JSONObject();
        // If a put fails, the exception is only printed and the request still goes out with the
        // keys added so far.
        try {
            jsonBodyObj.put("month", mMonth);
            jsonBodyObj.put("year", mYear);
            jsonBodyObj.put("Empid", AppHelper.getId(ExpenseListActivity.this));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(jsonBodyObj.toString());

        ApiRequests.
                postRequest(ExpenseListActivity.this, 0, AppHelper.buildApiUrl("Get_expense"), jsonBodyObj,
                        new ApiRequests.ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("ExpenseMonth", new Gson().toJson(response));
                                mProgressBar.setVisibility(View.GONE);

                                try {
                                    // With error set, no rows are read; the totals still hold the
                                    // zeros set at the start, so both buttons show 0.0.
                                    if (response.getBoolean("error")) {

                                        btnPending.setText("Pending : " + getString(R.string.rs) + " " + String.valueOf(pendingTotal));
                                        btnApproved.setText("Approved : " + getString(R.string.rs) + " " + String.valueOf(approvedTotal));

                                    } else {
                                        JSONArray jsonArray = response.getJSONArray("expense_data");

                                        // A missing key throws JSONException, which ends the loop;
                                        // rows already added stay in expenseList, but the totals,
                                        // buttons and adapter are not updated.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                                            // ProductDetails fields are reused for expense data:
                                            // brand holds em_id, model the type, color the detail,
                                            // size the amount, price the approved amount, weight
                                            // the date and description the status. onItemClick
                                            // reads them back in the same mapping.
                                            ProductDetails details = new ProductDetails();
                                            String em_expense_status = jsonObject.getString("em_expense_status");
                                            // A non-numeric amount throws NumberFormatException,
                                            // which the JSONException handler below does not
                                            // catch.
                                            double em_amount = Double.parseDouble(jsonObject.getString("em_amount"));
                                            double em_approved_amount = Double.parseDouble(jsonObject.getString("em_approved_amount"));

                                            details.setBrand(jsonObject.getString("em_id"));
                                            details.setModel(jsonObject.getString("em_expense_type"));
                                            details.setColor(jsonObject.getString("em_expense_detail"));
                                            details.setSize(jsonObject.getString("em_amount"));
                                            details.setPrice(jsonObject.getString("em_approved_amount"));
                                            details.setDiscarded1(jsonObject.getString("em_lat"));  //location
                                            details.setDiscarded2(jsonObject.getString("em_long"));  //location
                                            details.setWeight(jsonObject.getString("em_date"));
                                            details.setDescription(jsonObject.getString("em_expense_status"));


                                            expenseList.add(details);

                                            // Status "0" adds the claimed amount to pending and
                                            // status "3" adds the approved amount to approved. For
                                            // example, rows (0, 100), (3, approved 80) and (0, 50)
                                            // give pending 150.0 and approved 80.0. Any other
                                            // status counts toward neither total.
                                            if (em_expense_status.equalsIgnoreCase("0")) {
                                                pendingTotal = pendingTotal + em_amount;
                                            } else if (em_expense_status.equalsIgnoreCase("3")) {
                                                approvedTotal = approvedTotal + em_approved_amount;
                                            }

                                            Log.d("ExpenseMonth", "em_expense_type : " + em_expense_status);
                                        }

                                        btnPending.setText("Pending : " + getString(R.string.rs) + " " + String.valueOf(pendingTotal));
                                        btnApproved.setText("Approved : " + getString(R.string.rs) + " " + String.valueOf(approvedTotal));

                                        // A new adapter and layout manager are set on each
                                        // successful response, so the list always shows the rows
                                        // just parsed.
                                        adapter = new ExpenseAdapter(getApplicationContext(), expenseList);
                                        rvExpense.setHasFixedSize(true);
                                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                                        rvExpense.setLayoutManager(layoutManager);
                                        adapter.setListener(ExpenseListActivity.this);
                                        rvExpense.setAdapter(adapter);
                                    }
                                    // Runs for both the error and the success branch, switching
                                    // between the list and the empty text.
                                    rvExpense.setVisibility(expenseList.isEmpty() ? View.GONE : View.VISIBLE);
                                    tv_empty.setVisibility(expenseList.isEmpty() ? View.VISIBLE : View.GONE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
    }

    // Index of the currently chosen month in the filter dialog
    private int selectedMonthIndex = 0;

    /**
     * Builds a bottom sheet with month and year spinners. The spinner listeners write straight
     * into mMonth, mStrMonth and mYear, and submit loads that month.
     */
    private void showFilterDialog() {

        // Reset so a month code that matches no entry falls back to January.
        selectedMonthIndex = 0;
        final List<String> list = new ArrayList<>();
        final List<MonthItem> monthList = new ArrayList<>();
        final List<String> monthCodeList = new ArrayList<>();
        final List<String> filterMonthList = new ArrayList<>();

        // Codes are zero-padded two-digit strings so they can match the mMonth value set from
        // Calendar in initViews and onResume.
        monthList.add(new MonthItem("01", "January"));
        monthList.add(new MonthItem("02", "February"));
        monthList.add(new MonthItem("03", "March"));
        monthList.add(new MonthItem("04", "April"));
        monthList.add(new MonthItem("05", "May"));
        monthList.add(new MonthItem("06", "June"));
        monthList.add(new MonthItem("07", "July"));
        monthList.add(new MonthItem("08", "August"));
        monthList.add(new MonthItem("09", "September"));
        monthList.add(new MonthItem("10", "October"));
        monthList.add(new MonthItem("11", "November"));
        monthList.add(new MonthItem("12", "December"));

        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.bottom_sheet, null));
        // The sheet is shown before the lookups below; they search the content view set on the
        // line above.
        dialog.show();

        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        Button btn_submit = dialog.findViewById(R.id.btn_submit);
        final Spinner sp_month = dialog.findViewById(R.id.sp_month);
        Spinner sp_year = dialog.findViewById(R.id.sp_year);

        for (int i = 0; i < monthList.size(); i++) {
            monthCodeList.add(monthList.get(i).getNumber());
            filterMonthList.add(monthList.get(i).getName());
            // Preselects the month currently loaded, so the sheet opens on it rather than on
            // January.
            if (mMonth.equals(monthList.get(i).getNumber())) {
                selectedMonthIndex = i;
            }
        }

        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        // Lists every year from 1900 up to the current one; after the reverse below, position 0 is
        // the current year.
        for (int i = 1900; i <= year; i++) {
            list.add(Integer.toString(i));
        }

        Collections.reverse(list);

        ArrayAdapter<String> monthListAdapter = new ArrayAdapter<>(ExpenseListActivity.this, android.R.layout.simple_list_item_1, filterMonthList);
        sp_month.setAdapter(monthListAdapter);
        sp_month.setSelection(selectedMonthIndex);

        ArrayAdapter<String> yearListAdapter = new ArrayAdapter<>(ExpenseListActivity.this, android.R.layout.simple_list_item_1, list);
        // No selection is set, so the year spinner starts at position 0, which is the current
        // year.
        sp_year.setAdapter(yearListAdapter);

        sp_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // The choice is stored as soon as it is picked, so it stays in mMonth even if the
                // sheet is cancelled, until the next onResume resets it.
                mMonth = monthCodeList.get(position);
                mStrMonth = monthList.get(position).getName();
                Log.d("filter ", "month : " + mMonth + "mStrMonth  " + mStrMonth);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sp_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                mYear = list.get(position);
                Log.d("filter ", "year : " + mYear);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same network-or-database choice as onResume, with the month and year
                // the spinners last wrote.
                if (AppHelper.isNetworkConnected(ExpenseListActivity.this)) {
                    fetchExpensesFromServer(mMonth, mYear);
                } else {
                    loadExpensesFromDb(mMonth, mYear);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Must run before onResume uses calendar and before the loaders touch the bound views.
     */
    private void initViews() {
        calendar = Calendar.getInstance();
        // Fills the view fields through ExpenseListActivity_ViewBinding; the listeners below need
        // them already set.
        ButterKnife.bind(this);

        repository = new AppDatabaseHelper(ExpenseListActivity.this);
        fab.setOnClickListener(ExpenseListActivity.this);
        btnAdd.setOnClickListener(ExpenseListActivity.this);

        mYear = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, for example 2 for March becomes
        // 3.
        mMonth = AppHelper.twoDigit(calendar.get(Calendar.MONTH) + 1);
        Log.d("ExpenseMonth", "mIntMonth : " + mMonth + " mIntYear : " + mYear);

        AppHelper.isNetworkConnected(ExpenseListActivity.this);
    }

    /**
     * Passes the record under the same extra keys as the server's field names, reading them back
     * through the reused ProductDetails getters.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Guards against a click that arrives after the list was emptied by a reload.
        if (!expenseList.isEmpty()) {
            startActivity(new Intent(ExpenseListActivity.this, ExpenseDetailActivity.class)
                    .putExtra("em_id", expenseList.get(position).getBrand())
                    .putExtra("em_expense_detail", expenseList.get(position).getColor())
                    .putExtra("em_date", expenseList.get(position).getWeight())
                    .putExtra("em_expense_status", expenseList.get(position).getDescription())
                    .putExtra("em_amount", expenseList.get(position).getSize())
                    .putExtra("em_approved_amount", expenseList.get(position).getPrice())
                    .putExtra("em_expense_type", expenseList.get(position).getModel())
            );
        } else {
            Toast.makeText(this, "No Detail found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public offline path: replaces expenseList with the stored rows for the month and year and
     * recomputes both totals from them.
     */
    public void loadExpensesFromDb(String strMonth, String strYear) {
        expenseList = repository.getExpensesForMonth(strMonth, strYear);

        Log.d("mExpenseList Data", "" + new Gson().toJson(expenseList));

        if (expenseList.size() > 0) {

            // These locals shadow the fields, so this path leaves pendingTotal and approvedTotal
            // untouched.
            double pendingTotal = 0, approvedTotal = 0;

            rvExpense.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);

            for (int i = 0; i < expenseList.size(); i++) {

                // Uses the same status codes as the server path, but here both totals add the size
                // field parsed as a double.
                if (expenseList.get(i).getDescription().equals("0")) {
                    pendingTotal = pendingTotal + Double.parseDouble(expenseList.get(i).size);
                } else if (expenseList.get(i).getDescription().equals("3")) {
                    approvedTotal = approvedTotal + Double.parseDouble(expenseList.get(i).size);

                }
            }
            btnPending.setText("Pending : " + getString(R.string.rs) + " " + String.valueOf(pendingTotal));
            btnApproved.setText("Approved : " + getString(R.string.rs) + " " + String.valueOf(approvedTotal));

        } else {
            // With no stored rows, both buttons are written as 0.0 directly instead of from the
            // totals.
            tv_empty.setVisibility(View.VISIBLE);
            rvExpense.setVisibility(View.GONE);
            btnPending.setText("Pending : " + getString(R.string.rs) + " " + String.valueOf(0.0));
            btnApproved.setText("Approved : " + getString(R.string.rs) + " " + String.valueOf(0.0));
            Log.d("mExpenseList Data", "nnnnnnnnnnnnn");

        }

        // The adapter is rebuilt even when the list is empty, so rows from an earlier load do not
        // remain on screen.
        adapter = new ExpenseAdapter(getApplicationContext(), expenseList);
        rvExpense.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rvExpense.setLayoutManager(layoutManager);
        adapter.setListener(ExpenseListActivity.this);
        rvExpense.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up arrow as back, which closes this activity.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View view) {
        // Only the add button opens a screen here; other views that share this listener fall
        // through.
        if (view == btnAdd) {
            startActivity(new Intent(ExpenseListActivity.this, AddExpenseActivity.class));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);
        // Assumes the theme provides an action bar; if it does not, this call throws
        // NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_filter) {
            // The call still falls through to the superclass below, so the selection continues
            // through the default handling.
            showFilterDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Resets to the month stored in calendar on every resume, so returning from another screen
        // drops any month chosen in the filter sheet.
        mYear = String.valueOf(calendar.get(Calendar.YEAR));
        mMonth = AppHelper.twoDigit(calendar.get(Calendar.MONTH) + 1);

        if (AppHelper.isNetworkConnected(ExpenseListActivity.this)) {
            fetchExpensesFromServer(mMonth, mYear);
        } else {
            loadExpensesFromDb(mMonth, mYear);
        }
        super.onResume();
    }
}
