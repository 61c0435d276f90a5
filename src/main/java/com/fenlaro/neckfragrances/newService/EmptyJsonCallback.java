/*
 * A ResponseListener whose onResponse does nothing, so any response handed to it is dropped.
 */
package com.fenlaro.neckfragrances.newService;

import com.fenlaro.neckfragrances.appUtils.ApiRequests;

import org.json.JSONObject;

class EmptyJsonCallback implements ApiRequests.ResponseListener {

    @Override
    public void onResponse(JSONObject response) {

    }

}
