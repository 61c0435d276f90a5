package com.fenlaro.neckfragrances.appUtils;

import android.content.Context;

public class MyGlideModule implements c.b.a.p.c_2 {
    @Override
    public void a(Context context, c.b.a.c_2 builder, c.b.a.i glideBuilder) {

    }
    @Override
    public void a(final Context context, c.b.a.d_2 glide) {
        // 25600 * 1024 = 26,214,400, passed with the context to the Glide object.
        final int MY_BUFFER_LENGTH = 25600 * 1024;
        glide.a(new com.bumptech.glide.load.n.b0.f_2(context, MY_BUFFER_LENGTH));
    }
}
