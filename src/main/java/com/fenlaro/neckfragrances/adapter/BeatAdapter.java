/*
 * Fills a list with one row per ShopRecord, showing the shop name with its first letter
 * capitalised, the beat id, and a not-synced icon. Rows are reused through a holder stored in each
 * view's tag. Tapping a row opens ShopListActivity with the row's id and name and the typeAction
 * given to the constructor. When typeAction is "order", the current activity also finishes.
 */
package com.fenlaro.neckfragrances.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.app.ShopListActivity;
import com.fenlaro.neckfragrances.model.ShopRecord;

import java.util.ArrayList;

public class BeatAdapter extends ArrayAdapter<ShopRecord> {

    private ArrayList<ShopRecord> beats;
    private String typeAction;

    Activity activity;
    /**
     * Overwritten on every getView call, so after binding it holds the most recently bound record,
     * not any particular row's record.
     */
    ShopRecord currentBeat;

    public BeatAdapter(ArrayList<ShopRecord> data, String typeAction, Activity ac) {
        super(ac, R.layout.list_beats_item, data);

        this.beats = data;
        this.typeAction = typeAction;
        this.activity = ac;
    }

    @Override
    public int getCount() {
        return beats.size();
    }

    @Override
    public ShopRecord getItem(int position) {
        return beats.get(position);
    }

    private static class BeatHolder {
        TextView nameView, idView;
        ImageView syncIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BeatHolder holder;

        // The font is loaded and applied only when a row view is first inflated. Reused rows keep
        // the typeface already set on them.
        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            holder = new BeatHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.list_beats_item, parent, false);
            holder.nameView = convertView.findViewById(R.id.txtName);
            holder.idView = convertView.findViewById(R.id.beatIdTag);
            holder.syncIcon = convertView.findViewById(R.id.notsyncedsign);
            Typeface shop_font = Typeface.createFromAsset(activity.getAssets(), "fonts/MavenPro-Regular.ttf");
            holder.nameView.setTypeface(shop_font, Typeface.BOLD);

            // Cache the viewHolder object inside the fresh view
            convertView.setTag(holder);
        } else {
            holder = (BeatHolder) convertView.getTag();
        }

        currentBeat = getItem(position);

        // The listener reads the id and name back from the tapped row's own TextViews instead of
        // using currentBeat, because currentBeat changes with every later bind.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView beatIdView = v.findViewById(R.id.beatIdTag);
                TextView beatNameView = v.findViewById(R.id.txtName);
                Intent intent = new Intent(activity, ShopListActivity.class);
                intent.putExtra("bit_id", beatIdView.getText());
                intent.putExtra("bit_name", beatNameView.getText());
                intent.putExtra("typeAction", typeAction);

                activity.startActivity(intent);
                // Order mode finishes this screen after starting the shop list. Other modes leave
                // this screen on the back stack.
                if (typeAction.equals("order")) {
                    activity.finish();
                }
            }
        });

        // Upper-cases only the first character, e.g. "city mart" becomes "City mart". The name
        // must be non-empty, since charAt(0) throws on an empty string.
        StringBuilder sb = new StringBuilder(currentBeat.shopName);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

        holder.nameView.setText(sb.toString());

        holder.idView.setText(currentBeat.beatId);

        // Only a syncFlag of 1 counts as synced and hides the icon. Any other value shows it. Both
        // branches set the visibility, so a reused row never keeps the previous state.
        if (currentBeat.syncFlag == 1) {
            holder.syncIcon.setVisibility(View.GONE);
        } else {
            holder.syncIcon.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
