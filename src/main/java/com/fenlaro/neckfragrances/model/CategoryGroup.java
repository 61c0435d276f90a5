package com.fenlaro.neckfragrances.model;

import java.util.ArrayList;

/**
 * A brand with its products. The callers put the brand name in code and the brand id in title.
 */
public class CategoryGroup {
    private String code;
    private String title;
    private ArrayList<CartItem> items;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<CartItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<CartItem> items) {
        this.items = items;
    }
}
