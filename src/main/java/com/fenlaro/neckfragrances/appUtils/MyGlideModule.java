package com.fenlaro.neckfragrances.appUtils;

import android.content.Context;

public class MyGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide builder, com.bumptech.glide.Registry glideBuilder) {

    }
    @Override
    public void applyOptions(final Context context, com.bumptech.glide.GlideBuilder glide) {
        // 25600 * 1024 = 26,214,400, passed with the context to the Glide object.
        final int MY_BUFFER_LENGTH = 25600 * 1024;
        glide.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, MY_BUFFER_LENGTH));
    }
}
