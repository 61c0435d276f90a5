/*
 * Write side of CustomerDetails: each setter stores into the inherited field its getters return,
 * so an object built here can be read through either type. type exists only here.
 */
package com.fenlaro.neckfragrances.model;

public class NotificationItem extends CustomerDetails {
    private String type;

    public void setId(String id) {
        this.id = id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
