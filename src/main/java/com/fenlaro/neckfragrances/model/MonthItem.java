/*
 * A read-only pair of two strings, number and name, set once by the constructor and returned
 * unchanged.
 */
package com.fenlaro.neckfragrances.model;

public class MonthItem {
    private String number;
    private String name;

    public MonthItem(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
