/*
 * Starts the Cordova activity and, after Cordova's own setup in super.onCreate, loads its launch
 * page.
 */
package org.veldeza.vitalscaregiver;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
