/*
 * A cart line whose index, name, image, product id and three price strings are fixed by the
 * constructor; quantity and total are its only changeable values.
 */
package com.fenlaro.neckfragrances.model;

/**
 * A product line of the cart. getId and getProductId both return the product id, getPrice
 * returns the ptr, getProductName the mrp and getAmount the pts.
 */
public class CartItem {
    private int index;
    private String name;
    private String image;
    private String productId;
    private String mrp;
    private String ptr;
    private String pts;
    /**
     * Starts at 0 rather than null, so getQuantity can be unboxed before any setQuantity call.
     */
    private Integer quantity = 0;
    /**
     * Starts at 0.0. setTotal stores whatever the caller computed; nothing here derives a total
     * from quantity and prices.
     */
    private Double total = 0.0;

    public CartItem(int index, String name, String image, String productId, String mrp, String ptr, String pts) {
        this.index = index;
        this.name = name;
        this.image = image;
        this.productId = productId;
        this.mrp = mrp;
        this.ptr = ptr;
        this.pts = pts;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getId() {
        return productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getMrp() {
        return mrp;
    }

    public String getPtr() {
        return ptr;
    }

    public String getPrice() {
        return ptr;
    }

    public String getProductName() {
        return mrp;
    }

    public String getAmount() {
        return pts;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }
}
