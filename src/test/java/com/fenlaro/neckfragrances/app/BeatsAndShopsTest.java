/*
 * Robolectric tests drive the beat and shop screens, from Home through the beat list, beat adding,
 * shop list, shop adding, shop page and shop editing, against a local server started before each
 * test. Most tests first run syncMasterData, which posts to the server's listing endpoints and
 * writes the rows into the local database through AppDatabaseHelper. Screens are then opened by
 * clicking and taking the next started activity. A child screen's result is handed back by hand
 * with returnResult. Uploads are checked by polling the server's listings with
 * AppTestSupport.waitFor. Rows and spinner items are found by their shown text, so the assertions
 * rest on the server's seeded names and ids.
 */
package com.fenlaro.neckfragrances.app;

import static com.fenlaro.neckfragrances.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/** Beats and shops as EMP101 works them from Home, on master data the replacement server holds. */
@RunWith(RobolectricTestRunner.class)
public class BeatsAndShopsTest {
    /**
     * Application context shared by the database helper, the permission and location shadows, and
     * the started-activity checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDatabaseHelper dbHelper;

    /**
     * Runs before each test. It starts the server, signs in employee 101 and resets the static
     * JobSchedulerHelper.dispatcher so that no value set by an earlier test carries over.
     */
    @Before
    public void signIn() {
        AppTestSupport.startServer();
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        JobSchedulerHelper.dispatcher = null;
        // Each test builds its own helper on the application context. Its inserts and queries go
        // to the same database file the screens open through that context.
        dbHelper = new AppDatabaseHelper(app);
    }

    // ---------------------------------------------------------------- beats

    @Test
    public void beatsListShowsTheEmployeesSyncedBeats() throws Exception {
        // Beats come only from this sync. Each is stored with 1 as the third insertBeat argument,
        // and the checks below expect the not-synced marker hidden for such rows.
        syncMasterData();

        BeatListActivity beats = openBeats();

        assertEquals("Beats List", beats.getTitle().toString());
        // beatRow matches B101 against the hidden id tag, and the name is read from the same row.
        assertEquals("Jayanagar Main Road", ((TextView) beatRow(beats, "B101").findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.GONE, beatRow(beats, "B101").findViewById(R.id.notsyncedsign).getVisibility());
        assertEquals(View.GONE, beatRow(beats, "B102").findViewById(R.id.notsyncedsign).getVisibility());
    }

    /**
     * The beat is added through the screens. The test then checks both the local row and the
     * server copy.
     */
    @Test
    public void addedBeatIsListedAndUploaded() throws Exception {
        syncMasterData();
        BeatListActivity beats = openBeats();
        beats.findViewById(R.id.fab).performClick();
        AddBeats add = (AddBeats) AppTestSupport.followNextActivity();

        // The selections go in order, state, then district, then town. Each select idles the
        // looper, so the lower spinner is refilled before the next pick.
        select(add, R.id.spinner_state, "Mysuru");
        select(add, R.id.spinner_district, "Mysuru");
        select(add, R.id.spinner_town, "Nanjangud");
        // A random suffix keeps the name from matching any beat the server or the list already
        // holds, so beatRow and the server search find only this run's beat.
        String name = "Nanjangud Bazaar " + UUID.randomUUID();
        ((EditText) add.findViewById(R.id.edit_beatname)).setText(name);
        add.findViewById(R.id.btn_done).performClick();

        assertEquals("Beats Added Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // The finished AddBeats' result code and data reach the list screen. Only after this is
        // the new row expected in the list.
        returnResult(beats, add);
        View row = beatRow(beats, name);
        // A beat added on the phone shows the not-synced marker, unlike the synced rows checked in
        // the test above.
        assertEquals(View.VISIBLE, row.findViewById(R.id.notsyncedsign).getVisibility());
        // The beat code is read from the row's hidden tag view, so the server check can match the
        // exact code the phone gave the beat.
        String beatId = ((TextView) row.findViewById(R.id.beatIdTag)).getText().toString();
        // The upload happens in the background, so the test polls get_bits until a row with this
        // code and town_id 5 appears. Nanjangud, picked above, is expected to carry that id on the
        // server.
        assertTrue(AppTestSupport.waitFor(() -> download("get_bits", "bits").toString()
                .contains("{\"bit_code\":\"" + beatId + "\",\"town_id\":5,")));
    }

    @Test
    public void addBeatCascadesFromHeadquartersToTownsAndNeedsAName() throws Exception {
        // The three spinners read the places this sync stored.
        syncMasterData();
        AddBeats add = Robolectric.buildActivity(AddBeats.class).setup().get();

        // Each spinner starts on its first item, so the districts are those of Bengaluru, and the
        // towns those of the first of them, Bengaluru Rural.
        assertEquals("[Bengaluru, Mysuru]", items(add, R.id.spinner_state));
        assertEquals("[Bengaluru Rural, Bengaluru Urban]", items(add, R.id.spinner_district));
        assertEquals("[Devanahalli, Hoskote]", items(add, R.id.spinner_town));
        select(add, R.id.spinner_state, "Mysuru");
        // Changing the state refills the districts and, through the first new district, Mandya,
        // also the towns.
        assertEquals("[Mandya, Mysuru]", items(add, R.id.spinner_district));
        assertEquals("[Maddur, Srirangapatna]", items(add, R.id.spinner_town));
        select(add, R.id.spinner_district, "Mysuru");
        assertEquals("[Hunsur, Nanjangud]", items(add, R.id.spinner_town));

        // With a town already selected, the empty name is the first thing refused. The error is
        // set on the name field and the screen stays open.
        add.findViewById(R.id.btn_done).performClick();
        assertEquals("Enter Beat Name", ((EditText) add.findViewById(R.id.edit_beatname)).getError().toString());
        assertFalse(add.isFinishing());
    }

    @Test
    public void addBeatWithoutPlacesRefusesForWantOfATown() {
        // With no sync, the place tables are empty.
        AddBeats add = Robolectric.buildActivity(AddBeats.class).setup().get();

        // Each empty spinner holds a single placeholder item, so the town spinner cannot give a
        // real town.
        assertEquals("[No State Data Found]", items(add, R.id.spinner_state));
        assertEquals("[No District Data Found]", items(add, R.id.spinner_district));
        assertEquals("[No Town Data Found]", items(add, R.id.spinner_town));
        ((EditText) add.findViewById(R.id.edit_beatname)).setText("Gandhi Bazaar");
        add.findViewById(R.id.btn_done).performClick();

        Spinner town = add.findViewById(R.id.spinner_town);
        // The town error is set on the spinner's selected item view, a TextView, not on the
        // spinner itself.
        assertEquals("Please Select Town", ((TextView) town.getSelectedView()).getError().toString());
        assertFalse(add.isFinishing());
        // The refused beat must not be stored.
        assertEquals(0, dbHelper.getBeats().size());
    }

    @Test
    public void dayActionGatesAddingBeats() {
        // Each setting of the day action is followed by a fresh screen. That screen reads the
        // setting as it is created.
        AppHelper.setActionType(app, 5);
        AddBeats absent = Robolectric.buildActivity(AddBeats.class).setup().get();
        // With action 5 the screen shows the absent toast and closes with RESULT_OK as soon as
        // setup ends.
        assertEquals("You are Absent Today.", ShadowToast.getTextOfLatestToast());
        assertTrue(absent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(absent).getResultCode());

        AppHelper.setActionType(app, 3);
        AddBeats otherWork = Robolectric.buildActivity(AddBeats.class).setup().get();
        assertEquals("You are on Other Work Today.", ShadowToast.getTextOfLatestToast());
        assertTrue(otherWork.isFinishing());

        // With action -1 the screen closes and starts AskAction, so the employee is sent to choose
        // a day action first.
        AppHelper.setActionType(app, -1);
        AddBeats noAction = Robolectric.buildActivity(AddBeats.class).setup().get();
        assertTrue(noAction.isFinishing());
        assertTrue(AppTestSupport.followNextActivity() instanceof AskAction);
    }

    // ---------------------------------------------------------------- shops

    @Test
    public void beatListsItsShopsAndLeadsToAddingAndViewing() throws Exception {
        syncMasterData();
        // openShops clicks the B101 row in a beat list opened from Home.
        ShopListActivity shops = openShops("B101");

        // Only the title's prefix is fixed. The part after the slash is not checked.
        assertTrue(shops.getTitle().toString().startsWith("Jayanagar Main Road ( 0 / "));
        List<String> names = shopNames(shops);
        assertTrue(names.contains("Sri Lakshmi Stores") && names.contains("Fresh Look Cosmetics"));
        // Whitefield Supermart is a server shop on another beat, so the list must filter shops by
        // the beat.
        assertFalse(names.contains("Whitefield Supermart"));

        shops.findViewById(R.id.fab).performClick();
        Activity add = AppTestSupport.followNextActivity();
        assertTrue(add instanceof AddShopInfo);
        // The add button passes the beat code under the extra key "id".
        assertEquals("B101", add.getIntent().getStringExtra("id"));

        ViewShopActivity view = openShop(shops, "Sri Lakshmi Stores");
        // The shop page gets the shop's code, S1001 for Sri Lakshmi Stores, under "shop_id".
        assertEquals("S1001", view.getIntent().getStringExtra("shop_id"));
    }

    @Test
    public void addedShopBelongsToTheBeatAndIsUploaded() throws Exception {
        syncMasterData();
        // preparePhone gives the phone this location, which is expected in the uploaded row below.
        AppTestSupport.preparePhone(12.9352, 77.6245);
        ShopListActivity shops = openShops("B101");
        shops.findViewById(R.id.fab).performClick();
        AddShopInfo add = (AddShopInfo) AppTestSupport.followNextActivity();
        // The test waits until the screen shows a fix, because a save before that is refused with
        // a snackbar (see the input-check test).
        AppTestSupport.waitFor(() -> text(add, R.id.location_text).startsWith("Lat: "));

        String name = "Ganesh Stores " + UUID.randomUUID();
        // Category is picked by its name, Cosmetics. The server row below holds the category id
        // "2" instead.
        fill(add, name, "C", "Cosmetics", "2 Gandhi Bazaar", "560004", "9876543210", "", "29ABCDE1234F1Z5");
        add.findViewById(R.id.btn_done).performClick();

        assertTrue(add.isFinishing());
        // Saving a shop closes the screen with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(add).getResultCode());
        // onResume of the shop list is run by hand, and the new name is then expected in the list.
        new Instrumentation().callActivityOnResume(shops);
        assertTrue(shopNames(shops).contains(name));
        // After the poll, the server is queried once more. An empty string stands in when the shop
        // never arrived, so the failure message below shows what was found.
        String saved = AppTestSupport.waitFor(() -> shopOnServer(name) != null) ? shopOnServer(name) : "";
        // The saved row is passed as the assertion message. The expected fragment ties together
        // the beat, the fix, the type and the category id.
        assertTrue(saved, saved.contains("\"bit\":\"B101\",\"latitude\":12.9352,\"longitude\":77.6245,\"shop_type\":\"C\",\"shop_category\":\"2\""));
    }

    @Test
    public void shopInputChecksRefuseBadInputOneAtATime() throws Exception {
        syncMasterData();
        // The location permission and the GPS provider are turned on, but no fix is given yet.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(app, AddShopInfo.class).putExtra("id", "B101");
        AddShopInfo add = Robolectric.buildActivity(AddShopInfo.class, intent).setup().get();

        // Inputs are in fill's order: name, type, category, address, PIN, phone, landline, GST.
        // The landline and GST are left empty.
        String[] valid = {"Ganesh Stores", "A", "General Store", "2 Gandhi Bazaar", "560004", "9876543210", "", ""};
        fill(add, valid);
        // The valid form is saved before any fix exists, and the screen answers with the location
        // snackbar instead of saving.
        add.findViewById(R.id.btn_done).performClick();
        assertTrue(AppTestSupport.waitFor(() -> add.findViewById(com.google.android.material.R.id.snackbar_text) != null));
        assertEquals("Wait While Getting Location", text(add, com.google.android.material.R.id.snackbar_text));

        AppTestSupport.preparePhone(12.9352, 77.6245);
        // From here the fix is present, so each case below is refused only for its bad field.
        assertTrue(AppTestSupport.waitFor(() -> text(add, R.id.location_text).startsWith("Lat: 12.9352 Long: 77.6245")));
        // Each case gives the field that should carry the error (View.NO_ID means the error comes
        // as a toast), the expected text, then overrides written as "index=value". For example
        // "4=5600" sets the PIN to "5600", and "5=" empties the phone.
        Object[][] cases = {
                {R.id.ed_shop_name, "Shop Name must be 3 characters.", "0=A"},
                {R.id.spinner_type, "Please Select Type", "1=Select Type"},
                {R.id.spinner_shop_category, "Please Select Category", "2=Select Category"},
                {R.id.ed_address, "Shop Address must be 3 characters.", "3=2"},
                {R.id.ed_pin, "Pincode must be 8 characters.", "4=5600"},
                {View.NO_ID, "Enter mobile or Landline", "5="},
                {R.id.ed_phone, "Phone must be 10-15 digits.", "5=98765"},
                {R.id.et_landline, "LandLine number must be enter.", "5=", "6=0802"},
                {R.id.ed_gst, "Enter Valid GST Number.", "7=29ABCDE1234F1Z"},
        };
        for (Object[] c : cases) {
            // Each case starts from a copy of the valid inputs, so only its own overrides differ
            // and earlier cases leave nothing behind.
            String[] input = valid.clone();
            for (int i = 2; i < c.length; i++) {
                // The index is the first character's digit, and the value is everything after the
                // equals sign. So "6=0802" puts "0802" into the landline.
                input[((String) c[i]).charAt(0) - '0'] = ((String) c[i]).substring(2);
            }
            fill(add, input);
            add.findViewById(R.id.btn_done).performClick();
            View field = add.findViewById((Integer) c[0]);
            // The error is read from a toast when there is no field, from the selected item view
            // for a spinner, and from the field itself otherwise.
            CharSequence error = field == null ? ShadowToast.getTextOfLatestToast()
                    : field instanceof Spinner ? ((TextView) ((Spinner) field).getSelectedView()).getError() : ((TextView) field).getError();
            assertEquals(c[1], String.valueOf(error));
            // The screen stays open after every refusal.
            assertFalse(add.isFinishing());
        }
    }

    @Test
    public void shopPageShowsItsDetailsAndOpensTheMap() throws Exception {
        syncMasterData();
        // Fresh Look Cosmetics is a server shop on B101 with no GST number.
        ViewShopActivity view = openShop(openShops("B101"), "Fresh Look Cosmetics");

        assertEquals("Fresh Look Cosmetics", view.getTitle().toString());
        assertEquals("B", text(view, R.id.tv_shop_type));
        assertEquals("Cosmetics", text(view, R.id.tv_shop_category));
        assertEquals("Jayanagar Main Road", text(view, R.id.tv_shop_beat));
        assertEquals("560011", text(view, R.id.tv_shop_pincode));
        assertEquals("08026500002", text(view, R.id.tv_shop_landline));
        // With no GST number the GST row is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.shop_gst).getVisibility());

        // Tapping the address starts a map view of the shop's coordinates.
        view.findViewById(R.id.tv_shop_adds).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI puts the coordinates twice, once as the point and once in the query,
        // followed by the shop name in parentheses.
        assertEquals("geo:12.925,77.5938?q=12.925,77.5938(Fresh Look Cosmetics)", map.getData().toString());
        // The intent names its target package, so it opens that maps app and no other.
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
    }

    @Test
    public void editedShopIsShownAndUploaded() throws Exception {
        syncMasterData();
        // The random code identifies this shop on the server once its edit is uploaded.
        String code = UUID.randomUUID().toString();
        // The shop is inserted only locally. It has category "2", beat B101 and 0 as the last
        // argument, where syncMasterData passes 1.
        dbHelper.insertShop(dbHelper.getWritableDatabase(), code, "Ganesh Stores", "2 Gandhi Bazaar", "560004", "9876543210", "",
                "", null, null, "B101", 12.9352, 77.6245, "B", "2", 0);
        ViewShopActivity view = openShop(openShops("B101"), "Ganesh Stores");
        view.findViewById(R.id.edit_shop).performClick();
        UpdateShopActivity edit = (UpdateShopActivity) AppTestSupport.followNextActivity();

        // The edit screen's title is "Edit " plus the shop name, and its fields start from the
        // stored shop.
        assertEquals("Edit Ganesh Stores", edit.getTitle().toString());
        assertEquals("2 Gandhi Bazaar", text(edit, R.id.ed_address));
        assertEquals("B", ((Spinner) edit.findViewById(R.id.spinner_type)).getSelectedItem());
        // The stored category id "2" is shown as the name Cosmetics.
        assertEquals("Cosmetics", ((Spinner) edit.findViewById(R.id.spinner_shop_category)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.ed_shop_name)).setText("Ganesh Super Stores");
        ((EditText) edit.findViewById(R.id.ed_gst)).setText("29ABCDE1234F1Z5");
        edit.findViewById(R.id.btn_done).performClick();

        assertTrue(edit.isFinishing());
        // Saving closes the editor and starts a shop list that already shows the new name.
        assertTrue(shopNames((ShopListActivity) AppTestSupport.followNextActivity()).contains("Ganesh Super Stores"));
        // The page only shows the edit once the editor's result is handed back to it.
        returnResult(view, edit);
        assertEquals("Ganesh Super Stores", text(view, R.id.tv_shop_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.shop_gst).getVisibility());
        assertEquals("29ABCDE1234F1Z5", text(view, R.id.tv_shop_gst));
        // The server copy is found by the new name and must carry the local code, so the edit is
        // uploaded as the same shop.
        assertTrue(AppTestSupport.waitFor(() -> String.valueOf(shopOnServer("Ganesh Super Stores")).contains(code)));
    }

    @Test
    public void recreatedScreensKeepTheirModeBeatAndShop() throws Exception {
        syncMasterData();
        AppTestSupport.preparePhone(12.9352, 77.6245);
        // Recreation reuses the launching intent, so each screen rebuilds from the same extras.
        assertEquals("Beats List", Robolectric.buildActivity(BeatListActivity.class).setup().recreate().get().getTitle().toString());
        Intent shop = new Intent().putExtra("shop_id", "S1001").putExtra("shop_name", "Sri Lakshmi Stores");
        assertEquals("Sri Lakshmi Stores", text(Robolectric.buildActivity(ViewShopActivity.class, shop).setup().recreate().get(), R.id.tv_shop_name));
        assertEquals("Edit Sri Lakshmi Stores", Robolectric.buildActivity(UpdateShopActivity.class, shop).setup().recreate().get().getTitle().toString());

        // AddShopInfo is recreated before saving, and the saved shop must still belong to B101.
        AddShopInfo add = Robolectric.buildActivity(AddShopInfo.class, new Intent().putExtra("id", "B101")).setup().recreate().get();
        AppTestSupport.waitFor(() -> text(add, R.id.location_text).startsWith("Lat: "));
        String name = "Turned Stores " + UUID.randomUUID();
        fill(add, name, "C", "Cosmetics", "2 Gandhi Bazaar", "560004", "9876543210", "", "");
        add.findViewById(R.id.btn_done).performClick();
        assertTrue(add.isFinishing());
        // The beat is read straight from the shop table's shop_bit_id column.
        assertEquals("B101", android.database.DatabaseUtils.stringForQuery(dbHelper.getReadableDatabase(),
                "SELECT shop_bit_id FROM shop WHERE shop_name = ?", new String[]{name}));
    }

    @Test
    public void shopScreensWithoutTheirShopStayPut() throws Exception {
        syncMasterData();
        // S-none matches no stored shop.
        ViewShopActivity none = Robolectric.buildActivity(ViewShopActivity.class, new Intent().putExtra("shop_id", "S-none")).setup().get();
        none.findViewById(R.id.btn_order).performClick();
        none.findViewById(R.id.edit_shop).performClick();
        // The order and edit buttons start nothing when the shop is missing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        UpdateShopActivity edit = Robolectric.buildActivity(UpdateShopActivity.class,
                new Intent().putExtra("shop_id", "S1001").putExtra("shop_name", "Sri Lakshmi Stores")).setup().get();
        // The shop row is deleted after the editor has loaded it.
        dbHelper.getWritableDatabase().delete("shop", "shop_id = ?", new String[]{"S1001"});
        edit.findViewById(R.id.btn_done).performClick();
        // The save then finds no row to update. It shows a toast and keeps the editor open.
        assertEquals("Shop not updated", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** What the full sync stores from the server: places, the employee's beats and shops, shop categories. */
    private void syncMasterData() throws Exception {
        // The tables are filled in dependency order: headquarters, districts, towns, beats,
        // categories, then shops. Each later table refers to ids from an earlier one.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (JSONObject o : rows(download("get_headquarter", "headquarter"))) {
            dbHelper.insertHeadquarter(db, o.getInt("hq_id"), o.getString("hq_name"), o.getInt("state_id"));
        }
        for (JSONObject o : rows(download("get_district", "district"))) {
            dbHelper.insertDistrict(db, o.getInt("district_id"), o.getString("district_name"), o.getInt("hq_id"));
        }
        for (JSONObject o : rows(download("get_town", "town"))) {
            dbHelper.insertTown(db, o.getInt("town_id"), o.getString("town_name"), o.getInt("district_id"));
        }
        for (JSONObject o : rows(download("get_bits", "bits"))) {
            // Each beat is stored with 1 as its third argument.
            dbHelper.insertBeat(db, o.getString("bit_code"), o.getString("bit_name"), 1, o.getInt("town_id"));
        }
        // The server returns the shop categories under the key "state".
        for (JSONObject o : rows(download("get_shop_category", "state"))) {
            dbHelper.insertCategory(db, o.getInt("shop_category_id"), o.getString("shop_category"));
        }
        for (JSONObject o : rows(download("get_shop", "shops"))) {
            // Both null arguments are left unset. Every shop is stored with 1 as its last
            // argument, unlike the 0 used for the phone-made shop in the edit test.
            dbHelper.insertShop(db, o.getString("shop_code"), o.getString("shop_name"), o.getString("shop_address"),
                    o.getString("pincode"), o.getString("shop_mobile"), o.getString("shop_landline"), o.getString("gst_number"),
                    null, null, o.getString("bit"), o.getDouble("latitude"), o.getDouble("longitude"),
                    o.getString("shop_type"), o.getString("shop_category"), 1);
        }
    }

    /**
     * Posts one form field, data, holding the URL-encoded JSON {"Empid":"101"}, to the API URL
     * AppHelper builds for the given name. It returns the array stored under the given key.
     */
    private static JSONArray download(String name, String key) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppHelper.buildApiUrl(name)).openConnection();
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(("data=" + URLEncoder.encode("{\"Empid\":\"101\"}", "UTF-8")).getBytes("UTF-8"));
            }
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // response body.
            return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray(key);
        } catch (Exception e) {
            // Any failure, network or JSON, is rethrown unchecked. That lets the waitFor lambdas
            // call this method directly.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first server shop with this exact name as JSON text, or null when none has it.
     */
    private static String shopOnServer(String name) {
        for (JSONObject o : rows(download("get_shop", "shops"))) {
            if (o.optString("shop_name").equals(name)) {
                return o.toString();
            }
        }
        return null;
    }

    private static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject puts null into the list for any entry that is not an object.
            rows.add(array.optJSONObject(i));
        }
        return rows;
    }

    private BeatListActivity openBeats() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The beat list is reached through the Home tile, as a user would reach it.
        home.findViewById(R.id.layout_add_beats).performClick();
        return (BeatListActivity) AppTestSupport.followNextActivity();
    }

    private ShopListActivity openShops(String beatId) {
        // Clicking the beat's row is expected to start the shop list for that beat.
        beatRow(openBeats(), beatId).performClick();
        return (ShopListActivity) AppTestSupport.followNextActivity();
    }

    private ViewShopActivity openShop(ShopListActivity shops, String name) {
        ListView list = shops.findViewById(R.id.listview_shops);
        // The name must be in the list. Otherwise indexOf gives -1 and getView fails.
        int position = shopNames(shops).indexOf(name);
        // The row view is built fresh from the adapter, and its position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return (ViewShopActivity) AppTestSupport.followNextActivity();
    }

    /** The row of the beat with this id or name. */
    private static View beatRow(BeatListActivity beats, String beat) {
        ListView list = beats.findViewById(R.id.listview_beats);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.beatIdTag)).getText().toString().equals(beat)
                    || ((TextView) row.findViewById(R.id.txtName)).getText().toString().equals(beat)) {
                return row;
            }
        }
        throw new AssertionError("no beat " + beat);
    }

    private static List<String> shopNames(ShopListActivity shops) {
        ListView list = shops.findViewById(R.id.listview_shops);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names come from the items' string forms, so an item is found only by its exact text.
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    private static void returnResult(Activity caller, Activity callee) {
        // Delivers the callee's result code and data to the caller, as if the callee had been
        // started for a result by that caller.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    private static String items(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        // Gives the spinner's items in order as a list string, such as "[Bengaluru, Mysuru]".
        return items.toString();
    }

    private static void select(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                // Idling the main looper lets the selection listener run at once, which is what
                // refills any dependent spinner.
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An item the spinner does not hold fails the test.
        throw new AssertionError("no " + item);
    }

    /** Name, type, category, address, PIN, phone, landline, GST. */
    private static void fill(AddShopInfo add, String... input) {
        // The ids follow the input order, so input[i] goes to ids[i]. A spinner is matched by item
        // text, and any other field is set as text.
        int[] ids = {R.id.ed_shop_name, R.id.spinner_type, R.id.spinner_shop_category, R.id.ed_address, R.id.ed_pin,
                R.id.ed_phone, R.id.et_landline, R.id.ed_gst};
        for (int i = 0; i < ids.length; i++) {
            if (add.findViewById(ids[i]) instanceof Spinner) {
                select(add, ids[i], input[i]);
            } else {
                ((EditText) add.findViewById(ids[i])).setText(input[i]);
            }
        }
    }
}
