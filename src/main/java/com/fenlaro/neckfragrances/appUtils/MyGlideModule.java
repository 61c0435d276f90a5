/*
 * Sets Glide's disk cache to live in the app's internal cache folder, with the size given in
 * applyOptions; registerComponents adds nothing.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.content.Context;

public class MyGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, com.bumptech.glide.Registry registry) {

    }
    @Override
    public void applyOptions(final Context context, com.bumptech.glide.GlideBuilder builder) {
        // 25600 * 1024 = 26,214,400 bytes for the disk cache in the app's internal cache folder.
        final int DISK_CACHE_SIZE = 25600 * 1024;
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE));
    }
}
