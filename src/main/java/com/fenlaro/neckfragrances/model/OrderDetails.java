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
    private String amount;
    private String status;

    public OrderDetails(String title, String reference, String note, String code, String date, String amount,
                        String status) {
        this.title = title;
        this.reference = reference;
        this.note = note;
        this.code = code;
        this.date = date;
        this.amount = amount;
        this.status = status;
    }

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
