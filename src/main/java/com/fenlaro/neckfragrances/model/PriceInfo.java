package com.fenlaro.neckfragrances.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Today's call figures for HomeActivity. Filled through CallStats: total is the total calls,
 * discount the productive calls and amount the productive percentage.
 */
public class PriceInfo {
    protected Double total = 0.0;
    protected Double discount = 0.0;
    protected Double amount = 0.0;

    public Double getTotal() {
        return total;
    }

    public Double getDiscount() {
        return discount;
    }

    public int getAmountInt() {
        return amount.intValue();
    }

    public String getFormattedAmount() {
        // Fixed symbols, as in AppHelper.roundTwoDecimals, so 66.666 shows as "66.67" everywhere.
        return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }
}
