package com.fenlaro.neckfragrances.model;

/**
 * A product line of a saved order. ProductAdapter reads the values back under other names:
 * getPhone is the name, getAddress the mrp, getCity the ptr, getEmail the qty and getWebsite the
 * image.
 */
public class ContactInfo {
    private String productId;
    private String name;
    private String mrp;
    private String qty;
    private String ptr;
    private String image;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return name;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getAddress() {
        return mrp;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getEmail() {
        return qty;
    }

    public void setPtr(String ptr) {
        this.ptr = ptr;
    }

    public String getCity() {
        return ptr;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getWebsite() {
        return image;
    }
}
