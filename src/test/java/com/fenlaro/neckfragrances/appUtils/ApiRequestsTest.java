/*
 * Calls ApiRequests by action name against the local server and gathers each callback answer in a
 * list, in arrival order. A known action reaches its endpoint; an unknown one, through either
 * callApi or uploadFile, reports "not found".
 */
package com.fenlaro.neckfragrances.appUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlaro.neckfragrances.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the msg of a success or the text of an error, so one list records both kinds of
     * answer.
     */
    private final List<String> answers = new ArrayList<>();

    private final ApiRequests.ApiCallback callback = new ApiRequests.ApiCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            answers.add(result.optString("msg"));
        }

        @Override
        public void onError(String error) {
            answers.add(error);
        }
    };

    @Test
    public void eachActionNameReachesItsOwnEndpointOrIsNotFound() throws Exception {
        AppTestSupport.startServer();
        JSONObject data = new JSONObject().put("Empid", "101");

        ApiRequests.callApi(context, "Add_expense", data, callback);
        assertTrue(AppTestSupport.waitFor(() -> answers.size() == 1));
        // Add_expense without a bill image gets the server's message asking for one.
        assertEquals("Please upload the bill image", answers.get(0));

        // The list holds all three answers right after these calls, with no wait. So both "not
        // found" answers are given before the calls return.
        ApiRequests.callApi(context, "Get_expense", data, callback);
        ApiRequests.uploadFile(context, "Get_expense", context.getCacheDir().getPath(), data, callback);
        assertEquals("[Please upload the bill image, not found, not found]", answers.toString());
    }
}
