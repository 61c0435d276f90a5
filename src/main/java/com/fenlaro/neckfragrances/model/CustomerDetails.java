package com.fenlaro.neckfragrances.model;

/**
 * A notification as the list screens read it, filled through NotificationItem: getFirstName is
 * the notification id, getAccountId the title and getStreet the status ("0" unread, "1" read).
 */
public class CustomerDetails {
    protected String id;
    protected String title;
    protected String status = "";
    protected String message;
    protected String image;
    protected String time;

    public String getFirstName() {
        return id;
    }

    public String getAccountId() {
        return title;
    }

    public String getStreet() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getImage() {
        return image;
    }

    public String getTime() {
        return time;
    }
}
