package com.fenlaro.neckfragrances.appUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenlaro.neckfragrances.model.BeatItem;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {

    @Test
    public void savedBeatIsListedAndExportedForUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHelper.setId(context, "7");
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        assertNull(dbHelper.unsyncedBeatsJson(context));

        dbHelper.insertBeat(db, "B1", "Market Road", 0, 12);

        ArrayList<BeatItem> beats = dbHelper.getBeats();
        assertEquals(1, beats.size());
        assertEquals("B1", beats.get(0).id);
        assertEquals("Market Road", beats.get(0).name);
        assertEquals(0, beats.get(0).status);
        JSONObject upload = dbHelper.unsyncedBeatsJson(context);
        assertEquals("7", upload.getString("Empid"));
        JSONObject beat = upload.getJSONArray("bits").getJSONObject(0);
        assertEquals("B1", beat.getString("bit_code"));
        assertEquals("Market Road", beat.getString("bit_name"));
        assertEquals("12", beat.getString("town_id"));

        dbHelper.insertBeat(db, "B1", "Market Road", 1, 12);
        assertNull(dbHelper.unsyncedBeatsJson(context));
    }
}
