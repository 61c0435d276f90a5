/*
 * Shows the message thread of one help ticket and lets the user reply when the ticket is open. The
 * ticket id and status come from the launching Intent. loadMessages posts ht_id to
 * "help_ticket_sub_list", replaces the shared messages list and records adminId from rows of type
 * "1". sendMessage posts ht_id, ha_id and the text to "add_message" through
 * ApiRequests.postRequest, and on success reloads the thread. adminId is therefore set only after
 * a load has returned a row of type "1".
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppController;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.adapter.MessageAdapter;
import com.fenlaro.neckfragrances.model.ServerMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketMassageActivity extends AppCompatActivity {

    private String ticketId;
    private EditText messageInput;
    private Button sendButton;
    private String ticketStatus;
    private RecyclerView messageList;
    private LinearLayout progressBar;
    private String adminId;
    private LinearLayout chatboxLayout;

    private List<ServerMessage> messages;
    private MessageAdapter messageAdapter;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_massage);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ticket Message");

        Intent intent = getIntent();
        // Both extras are read as strings. A missing "htId" leaves ticketId null, and the first
        // load is then skipped.
        ticketId = intent.getStringExtra("htId");
        ticketStatus = intent.getStringExtra("status");

        messages = new ArrayList<ServerMessage>();
        sendButton = (Button) findViewById(R.id.bt_chatbox_send);
        chatboxLayout = (LinearLayout) findViewById(R.id.layout_chatbox);
        messageInput = (EditText) findViewById(R.id.et_chatbox);
        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        messageList = (RecyclerView) findViewById(R.id.reyclerview_message_list);
        // The adapter holds this same list object. loadMessages changes it in place and then
        // notifies the adapter.
        messageAdapter = new MessageAdapter(TicketMassageActivity.this, messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(TicketMassageActivity.this);

        messageList.setAdapter(messageAdapter);
        messageList.setLayoutManager(layoutManager);
        messageList.setItemAnimator(new DefaultItemAnimator());
        messageList.setAdapter(messageAdapter);

        // The status "Close", in any letter case, hides the reply box. Any other status shows it.
        if(ticketStatus.equalsIgnoreCase("Close"))
        {
            chatboxLayout.setVisibility(View.GONE);
        }
        else
        {
            chatboxLayout.setVisibility(View.VISIBLE);
        }



        sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only text that is non-empty after trimming is sent, and the trimmed text is what
                // goes out. Blank input just shows a toast.
                if (messageInput.getText().toString().trim().length() > 0) {
                    sendMessage(messageInput.getText().toString().trim());
                } else {
                    Toast.makeText(TicketMassageActivity.this, "Please enter message", Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (ticketId != null) {
            Log.d("id-", ticketId);
            loadMessages();
        }
    }

    private void sendMessage(final String message) {
        progressBar.setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();
        try {
            params.put("ht_id", ticketId);
            // If adminId is still null, org.json's put removes the key instead of storing a value,
            // so "ha_id" is left out of the request.
            params.put("ha_id", adminId);
            params.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("add request", String.valueOf(params));

        ApiRequests.postRequest(TicketMassageActivity.this, 0, AppHelper.buildApiUrl("add_message"), params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("add response", String.valueOf(response));
                try {
                    // On "error", the typed text stays in the box so the user can try again.
                    if (response.getBoolean("error")) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TicketMassageActivity.this, "message not send " + "please try again", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        progressBar.setVisibility(View.GONE);
                        // On success the input is cleared and the thread is loaded again, so the
                        // new reply appears. The toast text comes from the "msg" key.
                        messageInput.setText(null);
                        if (ticketId != null) {
                            Log.d("Alex=-----", "mHtID" +
                                    "------" + ticketId + "---mHaID" +
                                    "------" + adminId);
                            loadMessages();
                        }
                        Toast.makeText(TicketMassageActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each call replaces the whole thread with the server's current list for ticketId. The
     * progress bar stays visible until a response or an error arrives.
     */
    private void loadMessages() {
        progressBar.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppHelper.buildApiUrl("help_ticket_sub_list"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The list is cleared before parsing, so it holds only the latest
                        // response.
                        if(!messages.isEmpty()){
                            messages.clear();
                        }
                        Log.d("reponse", response);
                        progressBar.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // An error response shows "No message" and leaves the list empty,
                            // because it was already cleared above.
                            if (jsonObject.getBoolean("error")) {

                                Toast.makeText(TicketMassageActivity.this, "No message", Toast.LENGTH_SHORT).show();
                            } else {

                                JSONArray jsonArray = jsonObject.getJSONArray("row");
                                Log.d("reponse jsonArray", jsonArray.toString());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ServerMessage message = new ServerMessage();
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    if (jo.getString("ha_id") != null)
                                        message.setDiscarded(jo.getString("ha_id"));

                                    // Only rows of type "1" set adminId, and the last such row
                                    // wins. For example, types "2", "1" (ha_id 7), "1" (ha_id 9)
                                    // leave adminId at "9".
                                    if(jo.getString("type").equals("1")){
                                        adminId= jo.getString("ha_id");
                                    }

                                    message.setMessage(jo.getString("message"));
                                    message.setType(jo.getString("type"));

                                    messages.add(message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The adapter is notified even after an error or exception, so the view
                        // always matches the cleared or refilled list.
                        messageAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the existing messages and adminId are kept. Only the
                        // progress bar is hidden.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Data not found", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("ht_id", ticketId);
                return params;
            }
        };
        // The request is only queued here. The list is updated later, in the listener.
        AppController.getInstance().addToRequestQueue(stringRequest);
        
    }
}
