// Plain stand-in for the platform's activity, which the module looks up by name: creating it
// loads the engine (Engine), and it is active between onResume and onPause.
package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;

public class App extends Activity {
    static App sActivity;
    private boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        Engine.loaded = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    boolean isActive() {
        return active;
    }
}
