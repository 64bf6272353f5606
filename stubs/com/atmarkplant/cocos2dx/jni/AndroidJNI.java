// Stand-in for the JNI bridge into the C++ game (native there): it logs each call the camera screen makes.
package com.atmarkplant.cocos2dx.jni;

import android.util.Log;

public class AndroidJNI {

    public static void CamaraCallback() {
        Log.i("AndroidJNI", "CamaraCallback");
    }
}
