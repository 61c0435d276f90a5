/*
 * A beat row that stores its id, name and status twice: in its own public fields and in the
 * inherited ShopRecord fields.
 */
package com.fenlaro.neckfragrances.model;

public class BeatItem extends ShopRecord {
    public String id;
    public String name;
    public int status;

    public BeatItem(String id, String name, int status) {
        this.id = id;
        this.name = name;
        this.status = status;
        // The same values under the names BeatAdapter reads.
        this.beatId = id;
        this.shopName = name;
        this.syncFlag = status;
    }
}
