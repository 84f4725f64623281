/*
 * Application object that holds the process-wide state: defaults read from a raw properties
 * resource, the single DataHelper, and the signed-in user's ids, start-up data and decrypted
 * device token loaded from the cmPrefs preferences. onCreate loads the defaults, builds the
 * database helper and calls loadState, in that order. After writing cmPrefs, other components call
 * loadState again. They also call switchLanguagePack, which needs dh, to fill the language pack
 * that DataHelper's translate reads.
 */
package com.pelnobex.campusm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.util.DataHelper;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * The application: settings, the saved state of the signed-in user and the database
 */
public class cmApp extends Application {
    // The last known fix; null means none.
    public static Location currentLocation;

    public DataHelper dh;
    public Properties defaults = new Properties();
    public String profileId;
    public String personId;
    public String deviceToken;
    public HashMap<String, String> startupData = new HashMap<>();
    private HashMap<String, String> languagePack;

    @Override
    public void onCreate(){
        super.onCreate();
        // If the resource cannot be read, the error is logged and defaults stays empty, so
        // getOrgCode then returns null.
        try(InputStream in = getResources().openRawResource(R.raw.defaults)){
            defaults.load(in);
        } catch(Exception e){
            Dbg.e("cmApp : onCreate : ", ""+e);
        }
        // dh must exist before anything calls switchLanguagePack or DataHelper.getDatabaseString,
        // which reads the app held by the helper.
        dh = new DataHelper(this);
        loadState();
    }

    public static String getOrgCode(Context context){
        return ((cmApp)context.getApplicationContext()).defaults.getProperty("orgCode");
    }

    /**
     * Reads what sign-in and start-up saved in cmPrefs
     */
    public void loadState(){
        SharedPreferences cmPrefs = getSharedPreferences("cmPrefs", MODE_PRIVATE);
        // The ids are read outside the try, so they are refreshed even when the JSON or token step
        // below fails; an absent key gives null.
        profileId = cmPrefs.getString("profileId", null);
        personId = cmPrefs.getString("personId", null);
        try{
            HashMap<String, String> data = new HashMap<>();
            // A missing startupData pref parses as an empty object and gives an empty map. A
            // malformed one throws, which leaves the previous startupData and deviceToken in
            // place.
            JSONObject json = new JSONObject(cmPrefs.getString("startupData", "{}"));
            for(Iterator<String> keys = json.keys(); keys.hasNext(); ){
                String key = keys.next();
                data.put(key, json.getString(key));
            }
            startupData = data;
            String token = cmPrefs.getString("deviceToken", null);
            // The pref holds EncryptionHelper output, so a stored token is decrypted here and an
            // absent one leaves deviceToken null.
            deviceToken = token == null ? null : EncryptionHelper.decryptText(token);
        } catch(Exception e){
            Dbg.e("cmApp : loadState : ", ""+e);
        }
    }

    /**
     * Null until switchLanguagePack has run; after that it is a map, empty if no rows match the
     * device language.
     */
    public HashMap<String, String> getLanguagePack(){
        return languagePack;
    }

    /**
     * Loads the stored language pack of the device's language
     */
    public void switchLanguagePack(){
        languagePack = dh.getLanguagePack(Locale.getDefault().getLanguage());
    }
}
