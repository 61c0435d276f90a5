/*
 * A ticket record built empty and filled one field at a time through setters, so any field not yet
 * set is null except status.
 */
package com.fenlaro.neckfragrances.model;

public class TicketHistoryItem {
    private String employeeName;
    /**
     * Starts as an empty string, so getStatus returns "" rather than null until setStatus is
     * called.
     */
    private String status = "";
    private String id;
    private String ticketNo;
    private String discarded1;
    private String subject;
    private String department;
    private String message;
    private String discarded2;

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * ticketNo, subject and status are what TicketHistoryAdapter puts into each row's three
     * TextViews.
     */
    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public void setDiscarded1(String discarded1) {
        this.discarded1 = discarded1;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDiscarded2(String discarded2) {
        this.discarded2 = discarded2;
    }
}
