/*
 * Lists the help tickets for the employee code returned by AppHelper.getCode. onCreate binds an
 * empty list to TicketHistoryAdapter, then loadTickets posts the code to the "help_ticket_list"
 * endpoint through the shared Volley queue. The response fills that same list and notifies the
 * adapter. The progress bar stays visible while the request runs. Tapping a row opens
 * TicketMassageActivity with the ticket's id and status.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppController;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.adapter.TicketHistoryAdapter;
import com.fenlaro.neckfragrances.model.TicketHistoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportTickerHistoryActivity extends AppCompatActivity {

    private ListView ticketList;
    private LinearLayout progressBar;
    private ArrayList<TicketHistoryItem> tickets;
    private TicketHistoryAdapter ticketAdapter;
    private String logTag = SupportTickerHistoryActivity.class.getSimpleName();

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_ticker_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ticket History");
        // The adapter gets this same list object, so rows that loadTickets adds show up once the
        // adapter is notified.
        tickets = new ArrayList<>();


        ticketList = (ListView) findViewById(R.id.ticket_list);
        ticketAdapter = new TicketHistoryAdapter(SupportTickerHistoryActivity.this, tickets);
        ticketList.setAdapter(ticketAdapter);
        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        Log.d(logTag, "em---------------------" + AppHelper.getCode(SupportTickerHistoryActivity.this));
        // The request starts only after the adapter and progress bar are bound, because both
        // callbacks use them.
        loadTickets();

        ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> list, View view, int position,long id) {
                // position indexes tickets directly, in the order the server returned the rows.
                // The extras "htId" and "status" are the keys TicketMassageActivity reads.
                startActivity(new Intent(SupportTickerHistoryActivity.this, TicketMassageActivity.class)
                        .putExtra("htId", tickets.get(position).getId())
                        .putExtra("status",tickets.get(position).getStatus()));
            }
        });
    }

    private void loadTickets() {
        progressBar.setVisibility(View.VISIBLE);

        // A POST, so getParams is sent as the form body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppHelper.buildApiUrl("help_ticket_list"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers this callback on the main thread, so the views can be
                        // touched directly.
                        Log.d("reponse", response);
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // When "error" is true, the server's own "message" is shown. If the
                            // "error" key is missing, a JSONException is thrown, which leads to
                            // the "Data not found" toast.
                            if (jsonObject.getBoolean("error")) {

                                Toast.makeText(SupportTickerHistoryActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {

                                JSONArray jsonArray = jsonObject.getJSONArray("row");
                                Log.d("reponse", jsonArray.toString());
                                // Each row is appended to the existing list without clearing it
                                // first.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    TicketHistoryItem ticket = new TicketHistoryItem();
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    if (jo.getString("ht_employee_name") != null)
                                        ticket.setEmployeeName(jo.getString("ht_employee_name"));
                                    if (jo.getString("status") != null)
                                        ticket.setStatus(jo.getString("status"));
                                    // getString throws if a key is missing. That stops the loop,
                                    // and rows added before it stay in the list.
                                    ticket.setId(jo.getString("ht_id"));

                                    ticket.setTicketNo(jo.getString("ht_ticket_no"));
                                    ticket.setDiscarded1(jo.getString("ht_employee_code"));
                                    ticket.setSubject(jo.getString("ht_employee_subject"));
                                    ticket.setDepartment(jo.getString("ht_department"));
                                    ticket.setMessage(jo.getString("ht_employee_message"));
                                    ticket.setDiscarded2(jo.getString("ht_employee_image"));
                                    tickets.add(ticket);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SupportTickerHistoryActivity.this, "Data not found", Toast.LENGTH_SHORT).show();
                        }
                        // This runs after every branch, including a caught exception, so any rows
                        // parsed before a failure are still displayed.
                        ticketAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error, the progress bar is hidden and the list
                        // keeps whatever it already held.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Data not found", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("employee_code", AppHelper.getCode(SupportTickerHistoryActivity.this));
                return params;
            }
        };
        // The call only queues the request. The listeners above run later, when the response
        // arrives.
        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}
