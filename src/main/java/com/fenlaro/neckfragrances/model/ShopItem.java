/*
 * A read-only shop row: id, name and an int sync status, set once by the constructor. getId and
 * getName supply what ShopListActivity shows and passes on.
 */
package com.fenlaro.neckfragrances.model;

public class ShopItem {
    private String shopId;
    private String shopName;
    private int syncStatus;

    public ShopItem(String shopId, String shopName, int syncStatus) {
        this.shopId = shopId;
        this.shopName = shopName;
        this.syncStatus = syncStatus;
    }

    public String getId() {
        return shopId;
    }

    public String getName() {
        return shopName;
    }

    public int getSyncStatus() {
        return syncStatus;
    }
}
