/*
 * Plain stand-in for SDL's Android Java glue (org.libsdl.app.SDLActivity), the host of the
 * native engine; no package registry serves it. It holds only what RiverSlotsActivity uses.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {

    // The running activity, as SDL's glue keeps it for static calls.
    protected static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike SDL's onCreate, this loads no native libraries and builds no surface.
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }
}
