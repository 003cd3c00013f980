package com.gallara.rxlocal.ui.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.PatientService;
import com.gallara.rxlocal.service.RefillService;
import com.gallara.rxlocal.service.VolleyRequestListener;
import com.gallara.rxlocal.service.VolleyRequestMaker;
import com.gallara.rxlocal.ui.BaseSecureCustomActionMenuActivity;
import com.gallara.rxlocal.ui.MainMenuActivity;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.CryptoSaltGenerator;
import com.gallara.util.SimpleCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity allows the user to view information regarding their personal medical home
 * including, but not limited to, Medications, Allergies, Insurance, Primary Healthcare
 * Providers, and Family Members
 */
public class ProfileActivity extends BaseSecureCustomActionMenuActivity {

    private static final String ENCRYPTION_KEY = "encryptionKey";
    private static final String ENCRYPTION_SEED = "ENCRYPTION_SEED_PLACEHOLDER";
    protected CryptoSaltGenerator mSaltGenerator;

    private List<JSONObject> patientsJSON;
    JSONObject jsonObject;
    JSONArray cachedPrescriptions, cachedAllergens, cachedHealthCare;
    JSONObject cachedProfile, cachedMedications, cachedInsurance;

    JSONObject currentPatientJSON, currentPocketProfileJSON, passedPatientJSON;

    SecurityToken securityToken;

    TextView familyMemButton;

    File file;
    FileOutputStream fOut;
    Boolean changedMember;
    Date lastModifiedDate;
    Date currentTime;
    Long diff;
    String data, encryptedKey, encryptedValue, passedPatientJSONstring, result;

    boolean isInternetOn;

    StringBuffer buffer;
    String line;
    BufferedReader input;

    protected SharedPreferences prefMgr;

    RxLocalPrefs prefs;

    Long maxDuration;

    /**
     * These intent extra keys are used to launch this screen. JSON_PATIENT carries the patient
     * JSON as a string, and CHANGED_MEMBER marks a family member view.
     */
    public static String JSON_PATIENT = "JSONpatient";
    public static String CHANGED_MEMBER = "changed family member";

    ArrayList<String> drugNames, drugDirections;

    @Inject
    RefillService mRefillService;

    @Inject
    PatientService mPatientService;

    /**
     * Initializes the Activity and injects the current SecurityToken into a variable for later
     * use in helper functions involving web service calls (including PatientRequest,
     * and PocketProfileRequest). Determines whether the user is using themself or another
     * primary account member's profile.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        TAG = "ProfileActivity";
        ButterKnife.inject(this);
        // This fills the @Inject services before any request is made.
        RxLocalApp.from(this).inject(this);
        setContentView(R.layout.activity_patient_profile);

        prefs = RxLocalPrefs.getSharedPrefs(this);


        initializeItems();
        // True when a family member's profile is being viewed. In that case the family button is
        // hidden.
        changedMember = getIntent().getBooleanExtra(CHANGED_MEMBER, false);
        if(changedMember) {
            familyMemButton.setVisibility(View.INVISIBLE);
            passedPatientJSONstring = getIntent().getStringExtra(JSON_PATIENT);
            try {
                passedPatientJSON = new JSONObject(passedPatientJSONstring);
            }catch (Exception e){
                e.printStackTrace();
            }
            // From here on, the current patient for a family member view comes only from this
            // extra.
            currentPatientJSON = passedPatientJSON;
        }
        else{
            familyMemButton.setVisibility(View.VISIBLE);
        }
        getPatients();
    }//end OnCreate

    /**
     * Instantiates various objects
     */
    public void initializeItems(){
        securityToken = RxLocalPrefs.getSharedPrefs(this).getSecurityToken();
        familyMemButton = (TextView) findViewById(R.id.family_members_profile_button);
        patientsJSON = new ArrayList<>();
        drugNames = new ArrayList<>();
        drugDirections = new ArrayList<>();
        currentPocketProfileJSON = new JSONObject();
        jsonObject = new JSONObject();
        currentPatientJSON = new JSONObject();
        cachedProfile = new JSONObject();
        cachedMedications = new JSONObject();
        cachedInsurance = new JSONObject();
        cachedPrescriptions = new JSONArray();
        cachedAllergens = new JSONArray();
        cachedHealthCare = new JSONArray();
        mSaltGenerator = new CryptoSaltGenerator(this);
        prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Performs a webcall retrieving the JSON for a possible list of potential Patients
     * associated with the primary PioneerPersonId of the user
     * REQUIRES: JSONArray field called Patients exists and is properly formatted
     */
    public void getPatients(){
        showLoading();
        try {
            VolleyRequestMaker.getInstance(this).PatientRequest(new VolleyRequestListener<String>() {
                @Override
                public void getResult(JSONObject result) {
                    // This flag reflects only the outcome of this request, and cacheCheck relies
                    // on it.
                    isInternetOn = true;
                    hideLoading();

                    Log.d("VOLLEYRESULT", result.toString());
                    JSONArray PatientIDs = new JSONArray();
                    try {
                        int size = result.getJSONArray("Patients").length();
                        // Every patient after the first one is another family member
                        for(int i = 1; i < size; i++) {
                            PatientIDs.put(result.getJSONArray("Patients").getJSONObject(i).getString("PatientID"));
                        }
                        // Stored as a JSON array string of the family members' PatientIDs,
                        // excluding the first patient.
                        prefs.setOtherPatientIDs(PatientIDs.toString());
                        // With an empty Patients array, getJSONObject(0) throws. The catch below
                        // swallows it and leaves both prefs unchanged.
                        prefs.setPrimaryName(result.getJSONArray("Patients").getJSONObject(0).getString("FirstName"));
                        Log.d("filesYO", prefs.getOtherPatientIDs());
                    }catch (Exception e){

                    }
                    // Order matters. setList fills patientsJSON, which setPrimaryPatient scans.
                    // cacheCheck needs currentPatientJSON settled because it uses the PatientID.
                    setList(result);
                    setPatientData();
                    cacheCheck();
                }

                @Override
                public void getError(String erro) {

                    isInternetOn = false;
                    hideLoading();
                    // The patient list is unavailable here, so currentPatientJSON stays as
                    // initialized, or as the passed family member JSON, until the cache is read.
                    cacheCheck();
                    Log.d("VOLLEYRESULT", "failed webcall");
                }
            }, securityToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Successful PatientRequest sets private JSONArray into a List member variable, patientsJSON
     * @param result
     */
    public void setList(JSONObject result){

        try {
            JSONArray jsonArray = result.getJSONArray("Patients");
            for (int i = 0; i < jsonArray.length(); i++){
                patientsJSON.add(jsonArray.getJSONObject(i));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("PATIENT", "JSON object:" + patientsJSON);
    }

    /**
     * Sets most important patient data for the list of available profiles the client can view
     * and if the user is viewing their native profile from the homepage, the currentPatientJSON
     * reference is set as the Primary Patient
     */
    public void setPatientData(){
        // For a family member the passed JSON is already current, so the primary lookup is
        // skipped.
        if(!changedMember) {
            setPrimaryPatient();
        }
        try {
            setActionMenuActionTitleText(currentPatientJSON.getString("FirstName") + "'s Profile");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setPatientData2(){
        try {
            if (changedMember) {
                JSONObject test = new JSONObject (this.getIntent().getExtras().getString(JSON_PATIENT));
                Log.d("filesYOOOOOOOOO", test.toString());
                setActionMenuActionTitleText("HEY BOI");
            }
        }catch (JSONException e){

        }
    }

    /**
     * Sets the primary patient profile presented to the user
     */
    public void setPrimaryPatient(){
        for (int i = 0; i < patientsJSON.size(); i++){
            try {
                JSONObject testPatient = patientsJSON.get(i);
                // A patient matches when its PatientID equals the token's pioneerPersonID, and the
                // last match wins. With no match, currentPatientJSON keeps its prior value.
                if (testPatient.getString("PatientID").equals(securityToken.pioneerPersonID)){
                    currentPatientJSON = testPatient;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks whether a cached profile file exists for the current patient
     * If it exists and is still current, or no connection is available, the data is read out from storage
     * Else, Profile web call is inevitable
     */
    public void cacheCheck(){
        try {
            Log.d("filesYO", "got to cache check");
        if(fileExists()) {
            Log.d("filesYO", "it exists");
            // A stale file is refetched only when the patient request succeeded. When offline, the
            // stale cache is read instead.
            if (needsUpdate() && isInternetOn){
                Log.d("filesYO", "it needs an update though");
                getPocketProfile(currentPatientJSON.getString("PatientID"));
            }
            else{
                Log.d("filesYO", "doesn't need an update though");
                readFile();
            }
        }
        else{
            Log.d("filesYO", "it doesn't exist");
            // A missing file always triggers a fetch, even when offline. If the patient list never
            // arrived and currentPatientJSON has no PatientID, getString throws and the exception
            // is logged below.
            getPocketProfile(currentPatientJSON.getString("PatientID"));
        }
        }catch (Exception e){
            Log.d("filesYO", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Points the file reference at the cache file of the current patient
     * @return Whether that cache file exists
     */
    public Boolean fileExists() {
        try {
            if (changedMember) {
                // When the launching intent carries an "isInternetOn" string, that value, not the
                // patient JSON, names the cache file.
                if (getIntent().getExtras().getString("isInternetOn") != null) {
                    Log.d("filesYO", "says its not null");
                    file = new File(this.getCacheDir(), "Patient:" + this.getIntent().getExtras().getString("isInternetOn"));
                }
                else{
                    Log.d("filesYO", "it is null");
                    file = new File(this.getCacheDir(), "Patient:" + currentPatientJSON.getString("PatientID"));
                }
            } else {
                // There is one cache file per patient, named "Patient:" plus the ID.
                // writeCacheFile reuses this same file reference, so fileExists must run before
                // any write.
                file = new File(this.getCacheDir(), "Patient:" + RxLocalPrefs.getSharedPrefs(this).getSecurityToken().getPioneerPersonId());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // If building the path threw before file was set, this reports false, which leads to a
        // fetch.
        return (file!=null)?file.exists():false;
    }

    /**
     * Determines the last modified date of the current Profile file stored in the device's cache
     * Used to determine if the Profile is current
     * @return Correspondingly, whether the current Profile is valid or not
     */
    public Boolean needsUpdate(){
        lastModifiedDate = new Date(file.lastModified());
        currentTime = new Date(System.currentTimeMillis());
        // Cache lifetime is 30 minutes, or 1,800,000 ms. A file written 45 minutes ago gives diff
        // 2,700,000, so it needs an update. One written 10 minutes ago gives 600,000, so it does
        // not.
        maxDuration = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
        diff = (currentTime.getTime() - lastModifiedDate.getTime());
        return (diff >= maxDuration) ? true : false;
    }

    /**
     * Performs a webcall requesting profile data based on a PioneerPersonId
     * @param patientID
     */
    public void getPocketProfile(String patientID){
        try {
            VolleyRequestMaker.getInstance(this).PocketProfileRequest(new VolleyRequestListener<String>() {
                @Override
                public void getResult(JSONObject result) {
                    // The response replaces the stored pocket profile and is saved together with
                    // currentPatientJSON.
                    currentPocketProfileJSON = result;
                    writeCacheFile();
                }

                @Override
                public void getError(String erro) {
                    // Nothing is cached on error, so the cached fields keep their initial empty
                    // values.
                    Log.e("ERROR", erro);
                }
            }, securityToken, patientID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once a successful webcall was performed, the information is combined into a JSON object
     * constuct and subsequently written to a file in the cache
     */
    public void writeCacheFile(){

        makeJSONobjects();
        data = jsonObject.toString();
        try {
            // The key is derived by encrypting the fixed name under the seed with the current
            // salt. readFile must derive it the same way, so a file written under a different salt
            // cannot be decrypted and is not loaded.
            encryptedKey = SimpleCrypto.encrypt(ENCRYPTION_SEED, ENCRYPTION_KEY, mSaltGenerator.getSalt());
            encryptedValue = SimpleCrypto.encrypt(encryptedKey, data, mSaltGenerator.getSalt());
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            fOut = new FileOutputStream(file);
            try {
                // The file holds the encrypted string's bytes in the platform default charset.
                fOut.write(encryptedValue.getBytes());
            } finally {
                fOut.close();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // Fetched data reaches the cached fields only through this write-then-read round trip. If
        // the write fails, the read cannot load the new data.
        readFile();
    }

    /**
     * Simply embeds Patient profile data into a JSON object for encryption before manageability when writing to cache
     */
    public void makeJSONobjects(){
        try {
            // put replaces existing keys, so the reused jsonObject holds only the latest pair.
            jsonObject.put("Patient", currentPatientJSON);
            jsonObject.put("PocketProfile", currentPocketProfileJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads in data from an encrypted and stored file before setting the appropriate values to manage the data properly
     */
    public void readFile(){
        try {
            input = new BufferedReader(new FileReader(file));
            buffer = new StringBuffer();
            while ((line = input.readLine()) != null) {
                // readLine drops line terminators, so the text handed to decrypt is the file
                // contents joined without newlines.
                buffer.append(line);
            }
            input.close();
            try {
                encryptedKey = SimpleCrypto.encrypt(ENCRYPTION_SEED, ENCRYPTION_KEY, mSaltGenerator.getSalt());
                result = SimpleCrypto.decrypt(encryptedKey, buffer.toString(), mSaltGenerator.getSalt());
                if (result == null) {
                    throw new NullPointerException();
                }
                Log.d("filesYOOO", "decrypted cache file");
            }catch (Exception e){
                Crashlytics.logException(e);
               // A null result leaves the cached fields at their previous values. The failure is
               // reported through Crashlytics.
               result = null;
            }
            makeProfileJSON(result);

        } catch (Exception e) {
            Crashlytics.logException(e);

        }
    }

    /**
     * Writes all the profile data into JSON constructs based on types unique to sections of the profile
     * @param result The String representation of the string containing profile data along with other relative meta fields
     */
    public void makeProfileJSON(String result){

        try {
            JSONObject resultJSONobject = new JSONObject(result);
            currentPatientJSON = resultJSONobject.getJSONObject("Patient");
            // The expected shape is {"Patient":…, "PocketProfile":{"Profile":{Prescriptions,
            // Allergens, Insurance, Prescribers}}}. A missing key throws at that point, and every
            // later field keeps its earlier value.
            cachedPrescriptions = resultJSONobject.getJSONObject("PocketProfile").getJSONObject("Profile").getJSONArray("Prescriptions");
            // drugNames and drugDirections grow in step, one entry per prescription at the same
            // index. They are only appended to here.
            for (int i = 0; i < cachedPrescriptions.length(); i++) {
                drugNames.add(cachedPrescriptions.getJSONObject(i).getString("DrugName"));
                drugDirections.add(cachedPrescriptions.getJSONObject(i).getString("DirectionsTranslated"));
            }
            cachedAllergens = resultJSONobject.getJSONObject("PocketProfile").getJSONObject("Profile").getJSONArray("Allergens");
            cachedInsurance = resultJSONobject.getJSONObject("PocketProfile").getJSONObject("Profile").getJSONObject("Insurance");
            // Prescribers are what the healthcare screen receives.
            cachedHealthCare = resultJSONobject.getJSONObject("PocketProfile").getJSONObject("Profile").getJSONArray("Prescribers");

        }catch (JSONException e){
            e.printStackTrace();
            Log.d("EYYY", e.getMessage());
        }
    }

    /**
     * MedicationsActivity is launched after performing the appropriate operations to manage the data correctly
     * @param view The View displaying the main content of the Activity
     */
    public void onMedicationClick(View view){
        Intent i = new Intent(this, MedicationsActivity.class);
        // If nothing was loaded this passes "[]", the initial empty array.
        i.putExtra(MedicationsActivity.JSON_PRESCRIPTIONS, cachedPrescriptions.toString());
        i.putStringArrayListExtra(MedicationsActivity.ARG_DRUG_NAME, drugNames);
        i.putStringArrayListExtra(MedicationsActivity.ARG_DRUG_DIRECTIONS, drugDirections);
        try {
            i.putExtra(MedicationsActivity.ARG_PATIENT_NAME, currentPatientJSON.getString("FirstName") + " " + currentPatientJSON.getString("LastName"));
            i.putExtra(MedicationsActivity.ARG_FIRST_NAME, currentPatientJSON.getString("FirstName"));
        }catch (Exception e){
            e.printStackTrace();
        }
        startActivity(i);
    }

    /**
     * Launchs AllergiesActivity after inserting all of the appropriate data into a JSONArray
     * @param view The View displaying the main content of the Activity
     */
    //Launch Allergies Activity here:
    public void onAllergiesClick(View view){
        Intent i = new Intent(this, AllergiesActivity.class);
        i.putExtra(AllergiesActivity.JSON_ALLERGENS, cachedAllergens.toString());
        try {
            i.putExtra(AllergiesActivity.ARG_FIRST_NAME, currentPatientJSON.getString("FirstName"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        startActivity(i);
    }

    /**
     * Launches HealthcareActivity after passing in all of the appropriate Healthcare data into a
     * JSONArray
     * @param view The View displaying the main content of the Activity
     */
    //Launch Healthcare Activity here:
    public void onHealthcareClick(View view){
        Intent i = new Intent(this, HealthcareActivity.class);
        i.putExtra(HealthcareActivity.JSON_HEALTHCARE, cachedHealthCare.toString());
        try {
            i.putExtra(HealthcareActivity.ARG_FIRST_NAME, currentPatientJSON.getString("FirstName"));
        }catch (Exception e){
            e.printStackTrace();
        }
        startActivity(i);
    }

    /**
     * Launches InsuranceActivity after giving it all of the appropriate Insurance-related data into
     * a JSONObject
     * @param view The View displaying the main content of the Activity
     */
    //Launch Insurance Activity here:
    public void onInsuranceClick(View view){
        Intent i = new Intent(this, InsuranceActivity.class);
        // If nothing was loaded this passes "{}", the initial empty object.
        i.putExtra(InsuranceActivity.JSON_INSURANCE, cachedInsurance.toString());
        try {
            i.putExtra(InsuranceActivity.ARG_PATIENT_NAME, currentPatientJSON.getString("FirstName") + " " + currentPatientJSON.getString("LastName"));
            i.putExtra(InsuranceActivity.ARG_FIRST_NAME, currentPatientJSON.getString("FirstName"));
        }catch (Exception e){
            e.printStackTrace();
        }
        startActivity(i);
    }

    /**
     * Launches a FamilyActivity for select users, and enables the access to family profiles
     * @param view The View displaying the main content of the Activity
     */
    //Launch Family Activity here:
    public void onFamilyClick(View view){
        Intent i = new Intent(this, FamilyActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        removeActionMenuRight();
        setBlueBackArrowPressedColors();
        setActionMenuActionTextColor(R.color.theme_primary);
        setActionMenuLeftIcon(R.drawable.ic_blue_back_arrow);
        try {
            prefs = RxLocalPrefs.getSharedPrefs(this);
            String jsonString = getIntent().getStringExtra(JSON_PATIENT);
            if (getIntent().getBooleanExtra(CHANGED_MEMBER, false)) {
                if (jsonString != null) {
                    JSONObject jsonObjectTitle = new JSONObject(jsonString);
                    // The passed JSON is the patient object itself, as onCreate reads it.
                    setActionMenuActionTitleText(jsonObjectTitle.getString("FirstName") + "'s Profile");
                } else {
                    setActionMenuActionTitleText("Profile");
                }
            } else if (prefs.getPrimaryName() != null) {
                setActionMenuActionTitleText(prefs.getPrimaryName() + "'s Profile");
            } else {
                setActionMenuActionTitleText("Profile");
            }
        }catch (JSONException e){

        }
        autoSizeActionMenuTitle(12);
        return true;
    }

    @Override
    public void actionMenuActionLeft() {
        // Back opens MainMenuActivity with a slide-from-left transition. This activity is not
        // finished here.
        Intent intent = new Intent(this,MainMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_right);
    }
    @Override
    public void actionMenuActionRight() {

    }
}//end class
