/*
 * Single-view activity that shows either a stored location's description or a raw message text, in
 * a plain TextView set as the whole content. A _launchLocref extra takes precedence: it is looked
 * up under the app's current profileId, and _data is then ignored.
 */
package com.pelnobex.campusm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelnobex.campusm.cmApp;

/**
 * The app's screen: shows the location given as _launchLocref, else the message given as _data
 */
public class FragmentHolder extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        String locRef = getIntent().getStringExtra("_launchLocref");
        // The lookup returns an empty map when no row matches, so an unknown locRef yields a null
        // desc rather than an exception.
        if(locRef != null){
            cmApp app = (cmApp)getApplication();
            text.setText((String)app.dh.getLocationFromLocRef(app.profileId, locRef).get("desc"));
        } else {
            text.setText(getIntent().getStringExtra("_data"));
        }
        setContentView(text);
    }
}
