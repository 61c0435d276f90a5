/*
 * Callback for an event on a view, carrying an event code and a position.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.view.View;

public interface ViewEventListener {
        public void onViewEvent(View view, int event, int position);
    }
