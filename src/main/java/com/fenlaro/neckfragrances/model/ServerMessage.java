package com.fenlaro.neckfragrances.model;

/**
 * A ticket message. type "2" is a message sent by this user, any other type a received one.
 */
public class ServerMessage {
    private String discarded;
    private String message;
    private String type = "";

    public void setDiscarded(String discarded) {
        this.discarded = discarded;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
