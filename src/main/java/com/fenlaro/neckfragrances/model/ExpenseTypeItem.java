/*
 * Write side of NameValue, whose getters read back what these setters store.
 */
package com.fenlaro.neckfragrances.model;

public class ExpenseTypeItem extends NameValue {

    public void setId(String id) {
        this.value = id;
    }

    public void setName(String name) {
        this.key = name;
    }
}
