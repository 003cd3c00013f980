/*
 * Runs the PIN and fingerprint lock screen and, once the user is unlocked, starts loading patient
 * data. onCreate starts an asynchronous settings request whose reply decides whether an update
 * screen is shown later. It then offers fingerprint login, either through the platform
 * FingerprintManager or the Spass SDK, depending on the stored flags. Digit buttons build a PIN
 * that confirmPin checks against RxLocalPrefs. Both a correct PIN and a recognised finger reach
 * the same unlock sequence: fetch patients, fetch each patient's pocket profile, write each result
 * to an encrypted file in the cache directory, start BeaconService, and show the update screen if
 * needed.
 */
package com.gallara.rxlocal.ui.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.beacon.BeaconService;
import com.gallara.rxlocal.service.VolleyRequestListener;
import com.gallara.rxlocal.service.VolleyRequestMaker;
import com.gallara.rxlocal.ui.BaseCustomActionMenuActivity;
import com.gallara.rxlocal.ui.fingerprint.FingerPrintDialogFragment;
import com.gallara.rxlocal.ui.fingerprint.FingerPrintTryAgainDialogFragment;
import com.gallara.rxlocal.update.UpdateAvailableActivity;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.CryptoSaltGenerator;
import com.gallara.util.RxLocalLogger;
import com.gallara.util.SimpleCrypto;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinLoginActivity extends BaseCustomActionMenuActivity {
    RxLocalPrefs prefs;
    private static final String ENCRYPTION_KEY = "encryptionKey";
    /**
     * Used with ENCRYPTION_KEY and the salt from mSaltGenerator to derive the key that
     * writeCacheFile and readFile pass to SimpleCrypto; both methods must derive it the same way.
     */
    private static final String ENCRYPTION_SEED = "ENCRYPTION_SEED_PLACEHOLDER";

    BufferedReader input;
    StringBuffer buffer;
    JSONArray PatientsArray;
    /**
     * Shared by writeCacheFile and readFile; each call overwrites it, so it holds only the most
     * recent derivation.
     */
    String encryptedKey;
    String encryptedValue;
    FileOutputStream fOut;


    /**
     * Counts wrong PINs in confirmPin; the third wrong entry forces logout instead of incrementing
     * again.
     */
    int tryCount = 0;
    /**
     * Holds the typed digits in clear; the TextView shows one asterisk per digit, so the two
     * lengths stay equal for backspacePin.
     */
    private String pin = new String();
    private String pinDisplay = new String();
    TextView pinViewer;
    /**
     * Starts as NO_UPDATE_AVAILABLE and changes only when storeSettingsRequest parses the settings
     * reply; checkAppUpdate reads it after unlock.
     */
    private int dialogCode;
    private String appUpdateURL;
    private String pageURL;
    ImageView pharmacyImage;
    public String title;

    private final int NO_UPDATE_AVAILABLE = 1;
    private final int UPDATE_AVAILABLE = 2;
    private final int UPDATE_NEEDED = 3;
    /**
     * Counts failed fingerprint matches for FingerprintHandler; it is not reset in this class, so
     * failures add up across the activity's life.
     */
    int count = 0;
  //Keystore stuff
    private static final String KEY_NAME = "yourKey";
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    FingerPrintDialogFragment fingerPrintDialogFragment;
    FingerPrintTryAgainDialogFragment fingerPrintTryAgainDialogFragment;
    FingerprintManagerCompat fingerprintManagerCompat;
    private FingerprintManager fingerprintManager;

    //Samsung stuff
    private SpassFingerprint mSpassFingerprint;
    private Spass spass;
    private TextView textView;

    /**
     * Provides the salt used in every SimpleCrypto call made here.
     */
    protected CryptoSaltGenerator mSaltGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_login_new);
        dialogCode = NO_UPDATE_AVAILABLE;
        appUpdateURL = "https://play.google.com/store/apps/details?id=com.gallara.rxlocalmobile&hl=en";
        pageURL = "https://play.google.com/store/apps/details?id=com.gallara.rxlocalmobile&hl=en";

        prefs = RxLocalPrefs.getSharedPrefs(this);
        // A null PIN length means no PIN has been set up, so the user is sent to
        // PinCreateActivity.
        if (prefs.getPinLength()==null) {
            Log.d("PinLoginActivity", "pin is null");
            Intent intent = new Intent(this, PinCreateActivity.class);
            startActivity(intent);
            finish();
        }
        pinViewer = (TextView) findViewById(R.id.pinView);
        pharmacyImage = (ImageView) findViewById(R.id.pharmacyImage);

        mSaltGenerator = new CryptoSaltGenerator(this);

        // title is read later by onCreateOptionsMenu; if no location name is stored it stays null.
        if (prefs.getLocation().getLocationName()!=null){
            title = prefs.getLocation().getLocationName();
        }

        if (prefs.getLocationImage()!= null){
            pharmacyImage.setImageBitmap(getBitmapFromString(prefs.getLocationImage()));
        }

        // Starts now, so the reply has a chance to set dialogCode before the user finishes
        // entering a PIN; if it has not arrived by then, no update screen is shown.
        SettingsCall();

        //Used for touchID access

        fingerprintManagerCompat = FingerprintManagerCompat.from(this);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        // Fingerprint login is offered only when the stored flag is "t"; a second flag, also "t",
        // picks the Spass path over the platform API.
        if(prefs.getTouchIDkey()!=null) {
            if (prefs.getTouchIDkey().equals("t")) {
                //If the touchID is enabled then move on
                if (prefs.getIsSamsung() != null) {
                    if (prefs.getIsSamsung().equals("t")) {
                        showSamsungDialog();
                    } else
                        checkFingerprints();
                } else
                checkFingerprints();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The left action reads "logout" and the right reads "clear"; the two overrides below
        // route those taps to logOut and clear.
        super.onCreateOptionsMenu(menu);
        super.removeActionMenuLeftIcon();
        super.setActionMenuActionTitleText(title);

        super.setActionMenuActionRightText(getText(R.string.clear).toString());
        super.setActionMenuActionLeftTextColor(R.color.white_text_selected_states);
        super.setActionMenuActionRightTextColor(R.color.white_text_selected_states);
        super.setActionMenuActionLeftText(getText(R.string.logout).toString());
        super.autoSizeActionMenuTitle(12);
        return true;
    }
    @Override
    public void actionMenuActionLeft()
    {
        logOut();
    }

    @Override
    public void actionMenuActionRight()
    {
        clear();
    }

    /**
     * Leaving out super.onBackPressed keeps Back from closing the lock screen, so the user can
     * only unlock or log out.
     */
    @Override
    public void onBackPressed() {
        //nothing here
    }

    //This is the checkFingerprints method that checks if the user's phone has fingerprints saved and if so then presents the prompt
    @TargetApi(23)
    public void checkFingerprints(){
        // With no enrolled fingerprints nothing is shown and the PIN pad is the only way in.
        if (fingerprintManagerCompat.hasEnrolledFingerprints()){
            try {
                // A new key is generated on every call, replacing any earlier key stored under
                // KEY_NAME.
                generateKey();

            } catch (FingerprintException e) {
                e.printStackTrace();
            }
            // initCipher returns false when the key was permanently invalidated, for example by a
            // change to enrolled fingerprints; in that case no dialog appears.
            if (initCipher()){
                 cryptoObject = new FingerprintManager.CryptoObject(cipher);
                 fingerPrintDialogFragment = new FingerPrintDialogFragment();
                 // The try-again dialog is prepared now so onAuthenticationFailed can swap it in
                 // on the first miss.
                 fingerPrintDialogFragment.newInstance();
                 fingerPrintTryAgainDialogFragment = new FingerPrintTryAgainDialogFragment();
                 fingerPrintTryAgainDialogFragment.newInstance();
                 fingerPrintDialogFragment.show(getFragmentManager(), "finger print dialog");
                 FingerprintHandler helper = new FingerprintHandler(this);
                 helper.startAuth(fingerprintManager, cryptoObject);
            }
        }
    }

    @TargetApi(23)
    public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
        private Context context;
        private CancellationSignal cancellationSignal;
        FingerprintHandler(Context mContext) {
            context = mContext;
        }
        void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
            // A new signal is created for each attempt, since a CancellationSignal cannot be
            // reused once cancelled.
            cancellationSignal = new CancellationSignal();
            // Without the USE_FINGERPRINT permission, authentication is never started and the
            // dialog stays on screen.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            manager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        }
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString){
            // Every error logs the user out, including errors that end the session without a
            // match.
            logOut();
        }
        @Override
        public void onAuthenticationFailed(){
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(400);
            // On the first miss the first dialog is replaced by the try-again dialog. Later misses
            // only vibrate, and the third miss (count reaching 3) logs out.
            if (count == 0){
                fingerPrintDialogFragment.dismiss();
                fingerPrintTryAgainDialogFragment.show(getFragmentManager(), "finger print try again");
            }
            count++;
            if (count == 3){
                logOut();
            }
        }
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        }
        @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result){
            startNextActivty();
        }
    }

    private void showSamsungDialog(){
        spass = new Spass();
        mSpassFingerprint = new SpassFingerprint(this);
        mSpassFingerprint.startIdentifyWithDialog(this, new SpassFingerprint.IdentifyListener() {
            @Override
            public void onFinished(int eventStatus) {
                // Status 0 and 100 both unlock, 8 and 13 only stop identification and leave the
                // PIN pad in use, and any other status logs out.
                if (eventStatus == 0) {
                    startNextActivty();

                } else if (eventStatus == 100) {
                    startNextActivty();
                } else if (eventStatus == 8 || eventStatus == 13) {
                    Log.d("PopeyesSucks","got to Cancel");
                    mSpassFingerprint.cancelIdentify();
                }
                else{
                    Log.d("PopeyesSucks","got to logout");
                    logOut();
                }
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onCompleted() {
                Log.d("PopeyesSucks", "got to completed");
            }
        }, true);
    }

    private void processPin(int x, View v) {

        pinViewer.setHint("");
        pin = pin + Integer.toString(x);
        pinViewer.append("*");
        // The PIN is checked as soon as its digit count equals the length of the stored value; for
        // example, if getPinLength returns a four-character string, the fourth key press calls
        // confirmPin.
        if (pin.length()==prefs.getPinLength().length()){
            confirmPin(pin, v);
        }

    }

    private void confirmPin(String login, View v) {
        // The buffer is cleared before validation, so after a wrong PIN the user starts the next
        // attempt from an empty entry.
        pin ="";
        pinDisplay ="";
       // On success this runs the same sequence as startNextActivty.
       if (prefs.isPinValid(login)){
            getPatientsCall();
            RxLocalPrefs.getSharedPrefs(this).setLockStatus(false, getActivityName(this));
           finish();
           overridePendingTransition(0, android.R.anim.fade_out);
           RxLocalLogger.log("PIN login successful.");

           checkAppUpdate();

          //calls the service to always track the location
           Intent startServiceIntent = new Intent(this, BeaconService.class);
           startService(startServiceIntent);
       }
       else {
            pinViewer.setText(pinDisplay);
            shake(v);

            // tryCount goes 0 to 1 on the first miss and 1 to 2 on the second; the third miss
            // finds it at 2 and logs out.
            if (tryCount< 2) {
                RxLocalLogger.log("PIN was incorrect.");

                pinViewer.setHint(R.string.pin_incorrect);
                tryCount = tryCount+1;
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(400);
            }
            else {
                RxLocalLogger.log("Failed PIN login and logout was forced");
                logOut();
            }
       }
    }

    /**
     * These ten handlers are wired to the digit buttons, and each passes its digit to processPin.
     */
    public void appendOne(View v){
        processPin(1, v);
    }
    public void appendTwo(View v){
        processPin(2, v);
    }
    public void appendThree(View v){
        processPin(3, v);
    }
    public void appendFour(View v){
        processPin(4, v);
    }
    public void appendFive(View v){
        processPin(5, v);
    }
    public void appendSix(View v){
        processPin(6, v);
    }
    public void appendSeven(View v){
        processPin(7, v);
    }
    public void appendEight(View v){
        processPin(8, v);
    }
    public void appendNine(View v){
        processPin(9, v);
    }
    public void appendZero(View v){
        processPin(0, v);
    }
    public void backspacePin(View v){
        pinViewer.setHint("");
        // Because each digit adds exactly one asterisk, a non-empty viewer means pin also has a
        // character to remove.
        if (pinViewer.getText().length()>0) {
            pinViewer.setText(pinViewer.getText().toString().substring (0,pinViewer.getText().length()-1));
            pin = pin.substring(0, pin.length() - 1);
        }
    }
    public void clear() {
        pin ="";
        pinDisplay="";
        pinViewer.setText(pinDisplay);
    }

    public void shake(View v) {
        Animation shake =  AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.shake);
        RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
        mainView.startAnimation(shake);
    }

    public void storeSettingsRequest(JSONObject response) throws JSONException{
        // The org.json getString returns "null" for a JSON null, so each section is compared
        // against that text before it is read as an object.
        if (!response.getString("LatestVersionInfo").equalsIgnoreCase("null")){
            if (response.getJSONObject("LatestVersionInfo").getBoolean("IsVersionAvailable")){

                // If ignoring is allowed the update is optional (UPDATE_AVAILABLE); otherwise it
                // is mandatory (UPDATE_NEEDED).
                if (response.getJSONObject("LatestVersionInfo").getBoolean("IgnoreAllowed")){
                    dialogCode = UPDATE_AVAILABLE;
                }
                else {
                    dialogCode = UPDATE_NEEDED;
                }
                if (!response.getJSONObject("LatestVersionInfo").getString("Date").equalsIgnoreCase("null")){
                    prefs.setLastVersionPromptOn(response.getJSONObject("LatestVersionInfo").getString("Date"));
                }
                if (!response.getJSONObject("LatestVersionInfo").getString("LatestVersionID").equalsIgnoreCase("null")){
                    prefs.setLastVersionPromptID(response.getJSONObject("LatestVersionInfo").getString("LatestVersionID"));
                }
                if (!response.getJSONObject("LatestVersionInfo").getString("HtmlBody").equalsIgnoreCase("null")){
                    // Replaces the default page passed to UpdateAvailableActivity as the "page"
                    // extra.
                    pageURL = response.getJSONObject("LatestVersionInfo").getString("HtmlBody");
                }
                if (!response.getJSONObject("LatestVersionInfo").getString("AppStoreUrl").equalsIgnoreCase("null")) {
                    appUpdateURL = response.getJSONObject("LatestVersionInfo").getString("AppStoreUrl");
                }
            }
        }
        if (!response.getString("BeaconSettings").equalsIgnoreCase("null")){
            // An empty region list is not stored, so previously saved regions stay in effect.
            if (!response.getJSONObject("BeaconSettings").getString("BeaconRegions").equalsIgnoreCase("[]")){
                prefs.setBeaconRegions(response.getJSONObject("BeaconSettings").getString("BeaconRegions"));
            }
            if (!response.getJSONObject("BeaconSettings").getString("NotificationIntervalSeconds").equalsIgnoreCase("null")){
                prefs.setNotificationIntervalSeconds(response.getJSONObject("BeaconSettings").getString("NotificationIntervalSeconds"));
            }
        }
        if (!response.getString("PioneerPersonID").equalsIgnoreCase("null")){
            prefs.setPioneerPersonID(response.getString("PioneerPersonID"));
        }
        if (!response.getString("LocationImageID").equalsIgnoreCase("null")){
            // Both IDs are compared as integers, and the image is downloaded again only when they
            // differ; for example, a stored 4 and a received "4" cause no request.
            if ( Integer.parseInt(prefs.getLocationImageID()) != Integer.parseInt(response.getString("LocationImageID")) ){
                prefs.setLocationImageID(response.getString("LocationImageID"));
                LocationImageCall();

            }
        }
    }

    public void checkAppUpdate(){
        Intent intent = new Intent(PinLoginActivity.this, UpdateAvailableActivity.class);
        intent.putExtra("page", pageURL);
        intent.putExtra("update", appUpdateURL);
        // NO_UPDATE_AVAILABLE starts nothing. An optional update is opened on top of the current
        // stack with force 0.
        if ( dialogCode == UPDATE_AVAILABLE ){
            intent.putExtra("force", 0);
            startActivity(intent);
        }
        else if (dialogCode == UPDATE_NEEDED){
            // A mandatory update clears the task, so the user cannot go back past
            // UpdateAvailableActivity, and it passes force 1.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("force", 1);
            startActivity(intent);
        }
   }

    public void LocationImageCall() {
        try {
            VolleyRequestMaker.getInstance(this).LocationImageRequest(new VolleyRequestListener<String>() {
                @Override
                public void getResult(JSONObject result) {
                    try {

                        // The image comes back as a string and is stored as-is;
                        // getBitmapFromString turns it back into bytes when the screen is next
                        // created.
                        String EncodedImg = result.getString("response");
                        prefs.setLocationImage(EncodedImg);

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                @Override
                public void getError(String erro) {
                    Crashlytics.log(erro + " on Location Webcall");
                }
            }, this, RxLocalPrefs.getSharedPrefs(this).getSecurityToken(), RxLocalPrefs.getSharedPrefs(this).getPioneerPersonID());
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }
    public void SettingsCall(){
        try {
            // The reply is parsed by storeSettingsRequest; parse failures and request errors are
            // only logged, leaving dialogCode and the stored prefs unchanged.
            VolleyRequestMaker.getInstance(this).SettingsRequest(new VolleyRequestListener<String>() {
                @Override
                public void getResult(JSONObject result) {
                    try {
                        storeSettingsRequest(result);
                    } catch (JSONException e) {
                        Crashlytics.log("problem when parsing Settings Call response to RxlocalPrefs");
                    }
                }
                @Override
                public void getError(String erro) {
                    Crashlytics.log(erro + " on Settings Webcall");
                }
            }, this, prefs.getSecurityToken(), prefs.getPioneerPersonID());
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    public Bitmap getBitmapFromString(String encodedString){
        Bitmap decodedByte = null;
        try {
        // ISO-8859-1 maps each character to exactly one byte, so the image bytes come back
        // unchanged when the stored string holds one character per byte.
        byte[] parsed = encodedString.getBytes("ISO_8859_1");
         // Returns null if the bytes do not decode as an image, and also when encodedString is
         // null, because that exception is caught.
         decodedByte = BitmapFactory.decodeByteArray(parsed, 0, parsed.length);
        } catch (Exception e) {
            Log.d("Exception" ,e.toString());
        }
        return decodedByte;
    }

//Keystore methods

    @TargetApi(23)
    private void generateKey() throws FingerprintException {
        try {
            // The AndroidKeyStore provider must be loaded with a null parameter before entries can
            // be created or read.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            // Because user authentication is required, the key can be used only after a
            // fingerprint match, which is what ties the CryptoObject to this key.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).
                        setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new FingerprintException(exc);
        }

    }

    @TargetApi(23)
    public boolean initCipher() {
        boolean valid = true;
        try {
            // The transformation must match the block mode and padding set in generateKey, or init
            // will reject the key.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                    null);
            // Init for encryption is enough to make the cipher a valid CryptoObject; no data is
            // encrypted here.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            valid = false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
        return valid;
    }


    public void startNextActivty(){
        // Patient loading starts before finish(); its callbacks still call methods of this
        // activity after it has finished.
        getPatientsCall();
        RxLocalPrefs.getSharedPrefs(this).setLockStatus(false, getActivityName(this));
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
        RxLocalLogger.log("PIN login successful.");

        // The update screen is opened after finish(), so a mandatory update replaces this screen
        // rather than covering it.
        checkAppUpdate();

        //calls the service to always track the location
        Intent startServiceIntent = new Intent(this, BeaconService.class);
        startService(startServiceIntent);
    }
    private class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }
    }

    private boolean isInCacheDir(File file) {
        try {
            // The separator is appended so that a sibling directory whose name only begins with
            // the cache directory's name does not pass the prefix test. Canonical paths resolve
            // ".." segments before the comparison.
            String base = getCacheDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void writeCacheFile(JSONObject jsonObject){
        // This relative name remains only if the patient ID cannot be read; its parent is then
        // null, so the cache-directory check below is skipped for it.
        File cacheFile = new File("default");
        String jsonData = jsonObject.toString();


        try {
            // One file per patient, named "Patient:" followed by the ID, so a later profile for
            // the same patient overwrites the earlier file.
            cacheFile = new File(getCacheDir(),"Patient:"+ jsonObject.getJSONObject("Patient").getString("PatientID"));
        } catch (JSONException e) {
        }

        if (cacheFile.getParentFile() != null && !isInCacheDir(cacheFile)) {
            Log.d("GoT", "invalid patient file name");
            return;
        }


        try {
            // The file key is derived by encrypting ENCRYPTION_KEY under ENCRYPTION_SEED, and the
            // JSON text is then encrypted with that derived key.
            encryptedKey = SimpleCrypto.encrypt(ENCRYPTION_SEED, ENCRYPTION_KEY, mSaltGenerator.getSalt());
            encryptedValue = SimpleCrypto.encrypt(encryptedKey, jsonData, mSaltGenerator.getSalt());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            fOut = new FileOutputStream(cacheFile);
            try {
                // Writes the encrypted text's bytes with the platform's default charset; close
                // runs in finally even if the write fails.
                fOut.write(encryptedValue.getBytes());
            } finally {
                fOut.close();
            }
        } catch (Exception e) {

            Crashlytics.logException(e);
        }

        try {
            // Reads the file back straight away, under the same name as the write.
            readFile("Patient:" +jsonObject.getJSONObject("Patient").getString("PatientID"));
        } catch (JSONException e) {
            Log.d("GoT", "error reading file");
        }

    }

    public void getPatientsCall(){
        try {
            VolleyRequestMaker.getInstance(this).PatientRequest(new VolleyRequestListener<String>() {
                @Override
                public void getResult(JSONObject result) {

                    Log.d("VOLLEYRESULT", result.toString());

                    JSONArray PatientIDs = new JSONArray();
                    int size;
                    try {
                        // Index 0 is treated as the primary patient. For example, with three
                        // patients, the IDs at indexes 1 and 2 are stored as a JSON array, and
                        // index 0 supplies the primary first name.
                        size =result.getJSONArray("Patients").length();

                        for(int x= 1; x<size;x++){
                            PatientIDs.put(result.getJSONArray("Patients").getJSONObject(x).getString("PatientID"));
                        }
                        prefs.setOtherPatientIDs(PatientIDs.toString());
                        // With an empty array this throws; the exception is caught, so
                        // PatientsArray keeps whatever it held before.
                        prefs.setPrimaryName(result.getJSONArray("Patients").getJSONObject(0).getString("FirstName"));
                        Log.d("GoT", prefs.getOtherPatientIDs());
                        PatientsArray = result.getJSONArray("Patients");
                    } catch (JSONException e) {
                        Log.d("GoT", "error in PatientCall");
                    }

                    // Runs even when parsing failed; PocketProfileCalls returns early only if
                    // PatientsArray has never been set.
                    PocketProfileCalls();

                }

                @Override
                public void getError(String erro) {

                }

            }, prefs.getSecurityToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getPocketProfile(String patientID, final JSONObject PatientJsonObject){
        try {
            VolleyRequestMaker.getInstance(this).PocketProfileRequest(new VolleyRequestListener<String>() {
                @Override
                public void getResult(JSONObject result) {

                                            // Wraps the patient and its profile as {"Patient":
                                            // ..., "PocketProfile": ...}; writeCacheFile depends
                                            // on Patient.PatientID to name the file.
                                            JSONObject main = new JSONObject();

                                            try {
                                                main.put("Patient", PatientJsonObject);
                                                main.put("PocketProfile", result);
                                            } catch (JSONException e) {

                                            }

						writeCacheFile(main);

                }

                @Override
                public void getError(String erro) {
                    Log.e("ERROR",erro);

                }

            }, prefs.getSecurityToken(), patientID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void PocketProfileCalls(){
        // The patient list may be missing if the patient call failed to parse
        if (PatientsArray == null) {
            return;
        }
        // Unlike the otherPatientIDs list, this includes index 0, so the primary patient's profile
        // is cached as well. One request is made per patient, and a patient whose JSON cannot be
        // read is skipped.
        for(int x = 0 ; x< PatientsArray.length(); x++){
            try {
                getPocketProfile(PatientsArray.getJSONObject(x).getString("PatientID"),PatientsArray.getJSONObject(x));
            } catch (JSONException e) {

            }
        }
    }

    public void readFile(String fileName){

        File file = new File(getCacheDir(),fileName );
        // The same canonical-path check as in writeCacheFile keeps reads inside the cache
        // directory.
        if (!isInCacheDir(file)) {
            Log.d("GoT", "invalid patient file name");
            return;
        }
        try {
            input = new BufferedReader(new FileReader(file));

            String line;
            buffer = new StringBuffer();
            // readLine strips line terminators, so any line breaks in the file are dropped from
            // the text that is decrypted.
            while ((line = input.readLine()) != null) {
                buffer.append(line);
            }
            input.close();

            try {
                // Derives the key exactly as writeCacheFile does, so decryption uses the same
                // seed, key text and salt source.
                encryptedKey = SimpleCrypto.encrypt(ENCRYPTION_SEED, ENCRYPTION_KEY, mSaltGenerator.getSalt());
                SimpleCrypto.decrypt(encryptedKey,  buffer.toString(), mSaltGenerator.getSalt());
                Log.d("GoT", "decrypted cache file");
            } catch (Exception e) {

                Crashlytics.logException(e);
            }


        } catch (Exception e) {

            Crashlytics.logException(e);
        }
    }


}
