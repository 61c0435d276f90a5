/*
 * Screen for adding a beat. The user picks a headquarters (shown as a state), then a district,
 * then a town from three chained spinners filled from AppDatabaseHelper, types a name and saves.
 * Each choice reloads the lists below it: loadStates feeds loadDistricts, which feeds loadTowns.
 * Each loader clears and refills name and id lists that the adapters wrap directly. An empty query
 * yields one placeholder row with id "-2", which the done button rejects, and a saved beat
 * schedules the data sync job and returns RESULT_FIRST_USER.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AddBeats extends AppCompatActivity {
    static {

        // Set in a static block so it is already on before any instance inflates a layout; it lets
        // vector drawable resources load through the compat layer, process-wide.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    ArrayAdapter<String> stateAdapter, districtAdapter, townAdapter;
    Spinner stateSpinner, districtSpinner, townSpinner;
    EditText beatNameEdit;
    TextView doneButton;
    /**
     * Names and ids are parallel lists: spinner position i maps to the id at index i, which is how
     * every listener turns a position into an id.
     */
    List<String> stateNames = new ArrayList<String>();
    List<String> stateIds = new ArrayList<String>();
    List<String> districtIds = new ArrayList<>();
    List<String> districtNames = new ArrayList<>();
    List<String> townNames = new ArrayList<>();
    List<String> townIds = new ArrayList<>();
    /**
     * Ids are kept as strings; selectedTownId is what the done button checks against the
     * placeholder values and then parses as the beat's town.
     */
    String selectedStateId, selectedDistrictId, selectedTownId;
    ArrayList<HashMap<String, String>> stateList;
    ArrayList<HashMap<String, String>> districtList;
    ArrayList<HashMap<String, String>> townList;
    AppDatabaseHelper dbHelper;
    SQLiteDatabase database;

    ///Loads data to the Districts Dropdown
    private void loadDistricts(String selectedStateId) {
        // The lists are cleared in place rather than replaced because the adapter holds these same
        // list objects; new lists would leave the spinner showing stale rows.
        districtNames.clear();
        districtIds.clear();
        districtList = dbHelper.getDistrictsByHq(selectedStateId);
        /*check if the district list is empty*/
        if (districtList.size() > 0) {
            for (int i = 0; i < districtList.size(); i++) {
                HashMap<String, String> district = districtList.get(i);
                districtNames.add(district.get("district_name"));
                districtIds.add(district.get("district_id"));
            }
        } else {
            //if empty add the following values as the value for spinners
            districtNames.add("No District Data Found");
            // The placeholder keeps index 0 valid for the get(0) calls below, and its "-2" id is
            // passed on to loadTowns as the district id.
            districtIds.add("-2");
        }
        // The adapter and listener are created only on the first call; later calls just refresh
        // the adapter, reset to the first row and reload towns.
        if (districtAdapter == null) {
            districtAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, districtNames);
            districtAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            districtSpinner.setAdapter(districtAdapter);
            districtSpinner.setSelection(0);
            // Towns for the first district are loaded directly, because setSelection(0) runs
            // before the listener below is attached.
            loadTowns(districtIds.get(0));
            districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // selectedDistrictId is set only in this listener; loadDistricts itself never
                    // updates it.
                    selectedDistrictId = districtIds.get(position);
                    try {
                        loadTowns(districtIds.get(position));
                    } catch (IndexOutOfBoundsException e) {

                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    selectedDistrictId = null;
                    loadTowns("-2");
                }
            });
        } else {
            districtAdapter.notifyDataSetChanged();
            districtSpinner.setSelection(0);
            loadTowns(districtIds.get(0));
        }
    }

    ///Loads data to the Towns Dropdown
    private void loadTowns(String districtId) {
        townNames.clear();
        townIds.clear();
        townList = dbHelper.getTownsByDistrict(districtId);
        if (townList.size() > 0) {
            for (int i = 0; i < townList.size(); i++) {
                HashMap<String, String> town = townList.get(i);
                townNames.add(town.get("town_name"));
                townIds.add(town.get("town_id"));
            }
        } else {
            //if empty add the following values as the value for spinners
            townNames.add("No Town Data Found");
            townIds.add("-2");
        }
        // As with districts, the adapter and listener are made once; afterwards the shared lists
        // are refilled and the adapter is notified.
        if (townAdapter == null) {
            townAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, townNames);
            townAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            townSpinner.setAdapter(townAdapter);
            townSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedTownId = townIds.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    townSpinner.setSelection(0);
                    selectedTownId = townIds.get(0);
                }
            });
        } else {
            townAdapter.notifyDataSetChanged();
        }
        // Every reload resets to the first town and sets selectedTownId to match, so the id stays
        // in step with the refreshed list even if no selection event follows.
        townSpinner.setSelection(0);
        selectedTownId = townIds.get(0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like Back, closing this screen and returning to the caller.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_beats);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action type decides whether the form is usable: -1 sends the user to AskAction, 3
        // and 5 close with RESULT_OK, and any other value goes straight on to the form.
        Integer actionType = AppHelper.getActionType(this);
        Log.d("FirstLogin", actionType.toString());
        switch (actionType) {
            case -1:
                Log.d("FirstLogin", "FirstLogin true");
                Intent askAction = new Intent(this, AskAction.class);
                startActivity(askAction);
                finish();
                break;
            case 3:
                Toast.makeText(this, "You are on Other Work Today.", Toast.LENGTH_SHORT).show();
                // Callers tell the outcomes apart by value, and only RESULT_FIRST_USER means a
                // beat was added.
                setResult(RESULT_OK);
                finish();
                break;
            case 5:
                Toast.makeText(this, "You are Absent Today.", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
        }
        bindViews();

        stateList = new ArrayList<>();
        districtList = new ArrayList<>();
        townList = new ArrayList<>();
        dbHelper = new AppDatabaseHelper(this);
        loadStates();
        setupDoneButton();
    }

    private void bindViews() {
        stateSpinner = findViewById(R.id.spinner_state);
        districtSpinner = findViewById(R.id.spinner_district);
        townSpinner = findViewById(R.id.spinner_town);
        beatNameEdit = findViewById(R.id.edit_beatname);
        doneButton = findViewById(R.id.btn_done);
        beatNameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_beats, 0);
    }

    private void setupDoneButton() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a blank name first, then a placeholder or unset town id;
                // nothing is written unless both pass.
                if (beatNameEdit.length() == 0)
                    beatNameEdit.setError("Enter Beat Name");
                else if (selectedTownId.equals("-2") || selectedTownId.equals("0") || selectedTownId.equals("null")) {
                    // The selected row view is cast to TextView, so this relies on the
                    // spinner_item layout being a TextView; the red text marks the rejected
                    // choice.
                    TextView errorText = (TextView) townSpinner.getSelectedView();
                    errorText.setError("Please Select Town");
                    errorText.setTextColor(Color.RED);//just to highlight that this is an error
                } else {
                    // A random UUID is used as the new beat's id, and the town id, held as text in
                    // the lists, is converted to an int only at insert time.
                    String beatId = UUID.randomUUID().toString();
                    database = dbHelper.getWritableDatabase();
                    if (dbHelper.insertBeat(database, beatId, beatNameEdit.getText().toString(), 0, Integer.parseInt(selectedTownId))) {
                        Toast.makeText(AddBeats.this, "Beats Added Successfully", Toast.LENGTH_SHORT).show();

                        // On success, the data sync job is scheduled (it waits for any network)
                        // and the need-sync flag is set before the screen closes.
                        JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                        AppHelper.setNeedSync(AddBeats.this, true);
                        setResult(RESULT_FIRST_USER);
                        finish();
                    } else {
                        Toast.makeText(AddBeats.this, "Error While Adding Beats.", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                }
            }
        });
    }

    // Loads data for the State Dropdown
    private void loadStates() {
        // Headquarters are fetched with "0" and shown as states. This runs once per screen, so
        // stateNames and stateIds are not cleared first.
        stateList = dbHelper.getHeadquarters("0");
        if (stateList.size() > 0) {
            for (int i = 0; i < stateList.size(); i++) {
                HashMap<String, String> states = stateList.get(i);
                stateNames.add(states.get("hq_name"));
                stateIds.add(states.get("hq_id"));
            }
        } else {
            //if empty add the following values as the value for spinners
            stateNames.add("No State Data Found");
            stateIds.add("-2");
        }
        stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, stateNames);
        stateAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);
        stateSpinner.setSelection(0);
        // Districts for the first state are loaded before the listener is attached, so all three
        // spinners are filled even before any selection event arrives.
        loadDistricts(stateIds.get(0));
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectedStateId = stateIds.get(position);
                    loadDistricts(selectedStateId);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no state selected, districts are reloaded for "-2", and that reload resets
                // the town list below it as well.
                selectedStateId = null;
                loadDistricts("-2");
            }
        });
    }
}
