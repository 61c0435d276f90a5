/*
 * Shows a list of ContactInfo records as product rows, reading the fields from its getters: phone
 * as the name, address as MRP, city as PTR, email as the quantity and website as the image name.
 * Rows are recycled through convertView, the remove icon is hidden, and no listener is attached,
 * so nothing in a row changes the records. The total PTR of each row is computed from the quantity
 * and PTR strings.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.model.ContactInfo;

import java.text.DecimalFormat;
import java.util.List;

public class ProductAdapter extends BaseAdapter{
    FragmentActivity activity;
    List<ContactInfo> products =null;
    private LayoutInflater inflater;
    String imageUrl;
    public ProductAdapter(List<ContactInfo> products,FragmentActivity activity) {
        this.activity=activity;
        this.products=products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int location) {
        return products.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //setting the row layout by defined xml
        final ContactInfo productData = products.get(position);


        // The inflater is looked up once and kept. Recycled rows skip inflation and only have
        // their fields reset below.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_product_item1, null);

        TextView textTitle = (TextView) convertView
                .findViewById(R.id.txtProd_name);
        TextView mrp =(TextView)convertView.findViewById(R.id.txt_price);
        TextView ptr=(TextView)convertView.findViewById(R.id.txt_ptr);
        final EditText qty=convertView.findViewById(R.id.edit_qty);
        final TextView ptrTotal=(TextView)convertView.findViewById(R.id.total_ptr);
        final ProgressBar progressBar=(ProgressBar)convertView.findViewById(R.id.download_progress);
        ImageView img = (ImageView) convertView.findViewById(R.id.product_img);
        ImageView removeProduct=(ImageView)convertView.findViewById(R.id.remove_product);
        // The shared row layout carries a remove icon, which is hidden on every bind so recycled
        // rows never show it.
        removeProduct.setVisibility(View.GONE);
        StringBuilder productNameSB = new StringBuilder(productData.getPhone());
        // Only the first character is upper-cased, so "musk" becomes "Musk".
        productNameSB.setCharAt(0, Character.toUpperCase(productNameSB.charAt(0)));
        textTitle.setText(productNameSB.toString());
        mrp.setText("MRP : "+productData.getAddress());
        ptr.setText("PTR : "+productData.getCity());
        qty.setText(productData.getEmail());
        imageUrl= AppHelper.productImagesUrl+productData.getWebsite();

        // Every bind starts a new Glide request into img. Glide's into(ImageView) replaces any
        // earlier request on that view, so a recycled row does not keep loading the previous
        // image.
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(activity)
                .load(imageUrl);
        thumbnailRequest.thumbnail(0.1f);

        // Both callbacks hide the progress bar and return false, which leaves setting the image or
        // handling the failure to Glide.
        thumbnailRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                //handle error
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);

                return false;
            }
        });

        thumbnailRequest.apply(RequestOptions.centerCropTransform().placeholder(R.drawable.vini_circle)).into(img);
        // Both strings must parse as numbers. For example, quantity "4" and PTR "12.5" give 50.0,
        // which the "##.##" pattern prints as "50".
        double totalPTR=Double.parseDouble(productData.getEmail())*Double.parseDouble(productData.getCity());
        DecimalFormat df2 = new DecimalFormat("##.##");
        ptrTotal.setText("Total PTR : "+df2.format(totalPTR));

        return convertView;
    }
}
