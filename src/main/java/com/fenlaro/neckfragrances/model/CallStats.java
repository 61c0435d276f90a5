/*
 * Write side of PriceInfo: each setter stores its argument in an inherited field that PriceInfo's
 * getters read back, while ratio stays in a private field of its own.
 */
package com.fenlaro.neckfragrances.model;

public class CallStats extends PriceInfo {
    private Double ratio = 0.0;

    public void setProductiveCalls(Double productiveCalls) {
        this.discount = productiveCalls;
    }

    public void setTotalCalls(Double totalCalls) {
        this.total = totalCalls;
    }

    public void setRatio(Double ratio) {
        this.ratio = ratio;
    }

    public void setPercentage(Double percentage) {
        this.amount = percentage;
    }
}
