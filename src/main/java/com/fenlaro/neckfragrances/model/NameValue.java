package com.fenlaro.neckfragrances.model;

/**
 * An expense type for the spinner, filled through ExpenseTypeItem: value is the id, key the name.
 */
public class NameValue {
    protected String value;
    protected String key;

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
