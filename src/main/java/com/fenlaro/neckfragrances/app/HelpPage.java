/*
 * Builds a help screen that shows a fixed app version label and offers two actions. One opens
 * SupportTickerHistoryActivity, the other hands a web link to whichever app handles ACTION_VIEW.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlaro.neckfragrances.R;

public class HelpPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_page);

        // All three lookups assume activity_help_page contains these ids; a missing id returns
        // null, and the calls that follow throw NullPointerException.
        TextView versionText = (TextView) findViewById(R.id.version_text);
        TextView ticketListButton = (TextView) findViewById(R.id.bt_ticket_list);
        TextView whatsappButton = (TextView) findViewById(R.id.whatsapp);

        String versionName = "1.2";
        int versionCode = 3;
        // Displays the version name and code from the two literals above, as "App Version : 1.2
        // (3)".
        versionText.setText("App Version : "+versionName+ " ("+versionCode+")");

        // Places the icon to the left of the text; the zeros mean no drawable on the other three
        // sides.
        whatsappButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_whatsapp,0,0,0);

        ticketListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HelpPage.this, SupportTickerHistoryActivity.class));
            }
        });

        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://wa.me/+910000000000";
                // ACTION_VIEW on a URI lets the system choose the handling app; if none is
                // installed, startActivity throws ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }
}
