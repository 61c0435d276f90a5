package com.fenlaro.neckfragrances.model;

/**
 * A beat row as BeatAdapter draws it. Filled only through BeatItem.
 */
public class ShopRecord {
    public String beatId;
    public String shopName;
    public int syncFlag;
}
