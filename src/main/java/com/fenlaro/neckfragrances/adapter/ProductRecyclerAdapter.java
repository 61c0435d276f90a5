/*
 * Binds CartItem products into RecyclerView cards that show an image, title, id, MRP, PTR, a
 * quantity field and an add button. Tapping add parses the typed quantity and merges it into the
 * shared AppState order. An existing entry with the same id has the quantity and total added to
 * it; otherwise the bound item is stored under that id. AppState.count and AppState.total grow by
 * the same amounts, and the show-order button in ProductListAcitivty is relabelled when it is set.
 */
package com.fenlaro.neckfragrances.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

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
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.model.CartItem;

import java.util.ArrayList;

public class ProductRecyclerAdapter extends RecyclerView.Adapter<ProductRecyclerAdapter.ProductViewHolder> {
    RecyclerView rv;
    private ArrayList<CartItem> products;
    private ArrayList<CartItem> productsCopy;
    private Activity activity;

    public ProductRecyclerAdapter(Activity a, ArrayList<CartItem> products) {
        this.products=products;
        this.activity=a;
        productsCopy = new ArrayList<>();
        productsCopy.addAll(products);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_bottom_view, viewGroup, false);
        return new ProductViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder( final ProductViewHolder holder, final int position) {
        final CartItem productItem = products.get(position);

        // Both callbacks hide the holder's progress bar and return false, so Glide still handles
        // the image or the failure.
        RequestBuilder<Drawable> thumbnailRequest = Glide
                .with(activity).load(AppHelper.productImagesUrl+productItem.getImage());
        thumbnailRequest.thumbnail(0.1f);

        thumbnailRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                //handle error
                holder.progressBar.setVisibility(View.INVISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {
                holder.progressBar.setVisibility(View.INVISIBLE);

                return false;
            }
        });

        thumbnailRequest.apply(RequestOptions.centerCropTransform().placeholder(R.drawable.vini_hz)).into(holder.image);
        String productTitle = productItem.getName();
        String productId=productItem.getId();
        holder.title.setText(productTitle);
        // The id text serves as the AppState key and the tag holds the bound item. The click
        // handler reads both back from the holder, so it acts on whatever the holder currently
        // shows.
        holder.productId.setText(productId);
        holder.productId.setTag(productItem);
        holder.mrp.setText(productItem.getMrp());
        holder.ptr.setText(productItem.getPtr());
        holder.addOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field is rejected, and so is non-numeric or out-of-range text.
                if(holder.quantityInput.getText().length()<1){
                        Toast.makeText(activity,"Please Enter Quantity.",Toast.LENGTH_SHORT).show();
                    }else {
                    Integer count;
                    try {
                        count = Integer.parseInt(holder.quantityInput.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(activity,"Please Enter Quantity.",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The button is disabled and relabelled only after the quantity parses, so a
                    // rejected entry can be retried. v is the add_order view itself, and
                    // findViewById on a view returns that view when the id matches.
                    v.setEnabled(false);
                    TextView tv = (TextView) v.findViewById(R.id.add_order);
                    tv.setText("Added to Order");

                    CartItem currentObject = (CartItem) holder.productId.getTag();
                    String key = holder.productId.getText().toString().trim();
                    CartItem oldObject = AppState.items.get(key);
                    Log.d("singleItem", new Gson().toJson(currentObject));
                    // Adding to an existing entry accumulates. For example, with 2 already
                    // ordered, 3 typed and PTR "10", the quantity becomes 5, the item total grows
                    // by 30, and the count and grand total grow by 3 and 30.
                    if (oldObject != null) {
                        Integer oldQty = oldObject.getQuantity();
                        AppState.count = AppState.count + count;
                        oldObject.setQuantity(oldQty + count);
                        double addTotal = count * Double.parseDouble(oldObject.getPtr());

                        oldObject.setTotal(oldObject.getTotal() + addTotal);
                        AppState.total = AppState.total + addTotal;
                    } else {
                        // A new entry is stored under the id and then given the typed quantity and
                        // its total, which is the count times the parsed PTR.
                        AppState.count = AppState.count + count;
                        AppState.addItem(key, currentObject);
                        currentObject.setQuantity(count);
                        double addTotal = count * Double.parseDouble(currentObject.getPtr());
                        currentObject.setTotal(addTotal);
                        AppState.total = AppState.total + addTotal;
                    }

                    Toast toast = Toast.makeText(activity, "Product Added into the Order", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    // The show-order button is a static field and is relabelled only when it is
                    // set.
                    if(ProductListAcitivty.showOrderButton!=null) {
                        ProductListAcitivty.showOrderButton.setText("Show Order (" + AppState.count.toString() + ")");
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != products ? products.size() : 0);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rv=recyclerView;
        // The cache is sized to the list at attach time, so rows scrolled off screen are kept
        // rather than rebound, which preserves their typed quantities and disabled add buttons.
        // The size is not updated if the list later changes.
        rv.setItemViewCacheSize(products.size());
    }



    /**
     * Looks up each child view once per holder, so binding only has to set values.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        protected ImageView image;
        protected TextView title,productId,mrp,ptr;
        protected EditText quantityInput;
        protected TextView addOrderButton;
        protected ProgressBar progressBar;


        public ProductViewHolder(View view) {
            super(view);

            this.image = (ImageView) view.findViewById(R.id.itemImage);
            this.title= (TextView) view.findViewById(R.id.tvTitle);
            this.progressBar=(ProgressBar) view.findViewById(R.id.load_progress);
            this.productId= (TextView) view.findViewById(R.id.product_id);
            this.mrp=(TextView)view.findViewById(R.id.mrp_id);
            this.ptr=(TextView)view.findViewById(R.id.ptr_id);
            this.addOrderButton=(TextView)view.findViewById(R.id.add_order);
            this.quantityInput=(EditText)view.findViewById(R.id.edit_qty);


        }
    }
}
