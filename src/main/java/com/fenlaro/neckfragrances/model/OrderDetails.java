package com.fenlaro.neckfragrances.model;

/**
 * A row of the order list. getTitle is the order id, getReference the shop name, getNote the
 * date, getCode the grand total, getDate the total quantity, getAmount the order type ("0" zero
 * order, "9" deleted) and getStatus the sync status ("1" synced).
 */
public class OrderDetails {
    private String title;
    private String reference;
    private String note;
    private String code;
    private String date;
    private String amount = "";
    private String status = "0";

    public String getTitle() {
        return title;
    }

    public String getReference() {
        return reference;
    }

    public String getNote() {
        return note;
    }

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }
}
