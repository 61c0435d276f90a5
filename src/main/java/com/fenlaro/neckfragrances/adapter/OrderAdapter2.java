/*
 * Lists the items of an order map and lets the user edit each item's quantity or remove the item,
 * keeping the shared AppState count and grand total in step. Rows are addressed through a key list
 * built from the map in reverse order and rebuilt on every notifyDataSetChanged. A quantity edit
 * looks the item up in AppState.items by its id, applies the difference to AppState.count and
 * AppState.total, and relabels the confirm button in ShowOrderProducts and, when it is set, the
 * show-order button in ProductListAcitivty. The static ShowOrderProducts.searchMode decides
 * whether the search view or the first row's quantity field takes focus.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.app.ProductListAcitivty;
import com.fenlaro.neckfragrances.app.ShowOrderProducts;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.model.CartItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OrderAdapter2 extends BaseAdapter{
    String imageUrl;
    Context context;
    Map<String, CartItem> productMap =null;
    /**
     * Keys of productMap in reverse iteration order. Row n shows the item under keys.get(n), so
     * this list must be rebuilt whenever the map changes.
     */
    List<String> keys;
    public OrderAdapter2(Map<String, CartItem> productList, Context context,int temp) {
        this.context=context;
        this.productMap=productList;
        // With keys a, b, c in map order, the rows show c, b, a.
        this.keys=new ArrayList<>(productList.keySet());
        Collections.reverse(keys);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call instead of reusing convertView.
        // addTextChangedListener adds a watcher rather than replacing one, so a reused EditText
        // would otherwise collect watchers from earlier items.
        View rowView = inflater.inflate(R.layout.list_product_item, parent, false);
        final CartItem productData = (CartItem) getItem(position);
        Log.d("productData defaultpos",String.valueOf(position));
        Log.d("productData index=",String.valueOf(productData.getIndex()));
        Log.d("productData=", new Gson().toJson(productData));
        TextView name = (TextView) rowView.findViewById(R.id.txtProd_name);
        TextView mrp = (TextView) rowView.findViewById(R.id.txt_price);
        TextView ptr = (TextView) rowView.findViewById(R.id.txt_ptr);
        ImageView img = (ImageView) rowView.findViewById(R.id.product_img);
        final ProgressBar progressBar=(ProgressBar)rowView.findViewById(R.id.download_progress);
        ImageView removeProduct=(ImageView)rowView.findViewById(R.id.remove_product);
        final TextView ptrTotal=(TextView)rowView.findViewById(R.id.total_ptr);
        final EditText qty=(EditText)rowView.findViewById(R.id.edit_qty);
        qty.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_edit, 0);
        // A zero quantity leaves the field blank rather than showing "0".
        if(productData.getQuantity()!=0){
           qty.setText(String.valueOf(productData.getQuantity()));
        }
        // Mode 0 sends focus back to the search view, and mode 1 gives it to the first row's
        // quantity field only. The focus listener below switches to mode 2 once any quantity field
        // gains focus, and the Done action resets the mode to 0.
        if(ShowOrderProducts.searchMode==0){
            try {
                ShowOrderProducts.searchView.setFocusable(true);
                ShowOrderProducts.searchView.requestFocus();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else if(ShowOrderProducts.searchMode==1){
            if(position==0) {
                qty.requestFocus(position);
            }
        }
        qty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.d("focus name",productData.getName());
                    Log.d("focus postion",String.valueOf(position));
                    qty.requestFocus(position);
                    ShowOrderProducts.searchMode=2;
                } else {
                    Log.d("focus not", "000000000000");
                }
            }
        });
        qty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.d("orderdata changed",String.valueOf(start));
                String strQty=s.toString().trim();
                // An empty field changes nothing, so clearing the text keeps the old quantity
                // until a number is typed. Non-digits or values beyond int range change nothing
                // either, and the field shows an error.
                if(strQty.length()>0){
                    Log.d("orderdata strQty",strQty);
                    int i;
                    try {
                        i = Integer.parseInt(strQty);
                    } catch (NumberFormatException e) {
                        qty.setError("Please Enter Quantity.");
                        return;
                    }
                    // The change is applied to the AppState entry under the product id, not to
                    // productData. If no entry has that id, nothing changes and the buttons keep
                    // their labels.
                    CartItem oldObject = AppState.items.get(productData.getId());
                    Log.d("orderdata chObject : ", new Gson().toJson(AppState.items));
                    Log.d("orderdata oldObjecto : ", new Gson().toJson(oldObject));
                    if(oldObject!=null) {
                        Log.d("orderdata oldObject : ", new Gson().toJson(oldObject));
                        Integer oldQty = oldObject.getQuantity();
                        // Only the difference is added to the running count and grand total, while
                        // the item total is recomputed from the new quantity. For example, with
                        // old 3, typed 5 and PTR "12.5", count rises by 2, item total becomes 62.5
                        // and grand total rises by 25. Typing the same quantity changes nothing
                        // but the button labels.
                        if (oldQty < i) {
                            AppState.count = AppState.count + (i - oldQty);
                            Log.d("alex <<<<<<<<=====", i+"total--" + AppState.count);
                            oldObject.setQuantity(i);
                            double addTotal = i * Double.parseDouble(oldObject.getPtr());
                            oldObject.setTotal(addTotal);
                            AppState.total = AppState.total + (i - oldQty) * Double.parseDouble(oldObject.getPtr());
                        } else if (oldQty > i) {
                            AppState.count = AppState.count - (oldQty - i);
                            Log.d("alex >>>>>>>>>>=====", i +"---total--" + AppState.count);
                            oldObject.setQuantity(i);
                            double subTotal = i * Double.parseDouble(oldObject.getPtr());
                            oldObject.setTotal(subTotal);
                            AppState.total = AppState.total - (oldQty - i) * Double.parseDouble(oldObject.getPtr());
                        }
                        // The "##.##" pattern prints at most two decimals and no trailing zeros,
                        // so 62.5 shows as 62.5 and 10.0 as 10.
                        DecimalFormat df2 = new DecimalFormat("##.##");
                        ShowOrderProducts.confirmButton.setText("Confirm (Grand Total: " + df2.format(AppState.total) + ")");
                        if (ProductListAcitivty.showOrderButton != null) {
                            ProductListAcitivty.showOrderButton.setText("Show Order (" + AppState.count.toString() + ")");
                        }
                    }else{
                        Log.d("orderdata oldObject : ", "nuuuuuuuuuuuuuuuuuu");
                    }


                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Pressing Done redraws the rows, which shows the new item totals. It also resets
        // searchMode to 0, so the next bind returns focus to the search view.
        qty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    notifyDataSetChanged();
                    ShowOrderProducts.searchMode=0;
                    handled = true;
                }
                return handled;
            }
        });

        // The image name is appended to the shared base URL. If the result is not a valid URL, no
        // request is made: the progress bar is hidden and a fixed drawable is shown instead.
        imageUrl=AppHelper.productImagesUrl+productData.getImage();
        if (URLUtil.isValidUrl(imageUrl)) {

            RequestBuilder<Drawable> thumbnailRequest = Glide.with(context)
                    .load(imageUrl);
            thumbnailRequest.thumbnail(0.1f);

            // Both callbacks only hide the progress bar and return false, so Glide still handles
            // the loaded image or the failure itself.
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
        }else { progressBar.setVisibility(View.GONE);
            img.setImageResource(R.drawable.vini_hz);
        }

        StringBuilder productNameSB = new StringBuilder(productData.getName());
        // Only the first character is upper-cased, so "rose oud" shows as "Rose oud".
        productNameSB.setCharAt(0, Character.toUpperCase(productNameSB.charAt(0)));

        name.setText(productNameSB.toString());
        mrp.setText("MRP : " + productData.getMrp());
        ptr.setText("PTR : " + productData.getPtr());
        ptrTotal.setText("Total PTR : " + AppHelper.roundTwoDecimals(productData.getTotal()));

        removeProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("order deletelist", "--" + new Gson().toJson(AppState.items));
                Log.d("order delete", "--" + keys.get(position));
                Log.d("order delete33", "--" +productData.getId());
                // Removal takes this row's quantity and stored total out of the running figures,
                // then deletes the entry under this row's key. notifyDataSetChanged then rebuilds
                // the key list from productMap before the rows redraw.
                AppState.count = AppState.count - productData.getQuantity();
                AppState.total = AppState.total - ( productData.getTotal());
                AppState.items.remove(keys.get(position));
                DecimalFormat df2 = new DecimalFormat("##.##");
                ShowOrderProducts.confirmButton.setText("Confirm (Grand Total: " +df2.format(AppState.total)+ ")");
                notifyDataSetChanged();
            }
        });
        return rowView;

    }

    @Override
    public int getCount() {

        // The count comes from the map while getItem goes through keys, so the two agree only
        // after keys has been rebuilt.
        return productMap.size();
    }

    @Override
    public Object getItem(int position) {
        return productMap.get(keys.get(position));

    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public void notifyDataSetChanged() {
        // Keys are rebuilt before the base call so that positions line up with the map after items
        // are added or removed.
        this.keys=new ArrayList<>(productMap.keySet());
        Collections.reverse(keys);
        super.notifyDataSetChanged();
    }
}
