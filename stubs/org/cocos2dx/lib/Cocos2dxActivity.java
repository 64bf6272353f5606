// Stand-in for cocos2d-x's game activity, which hosts the C++ game and is not part of this project:
// it only keeps the running game in me, as the game does when it starts.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    public static Cocos2dxActivity me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike cocos2d-x, no native library is loaded and no GL view is made here.
        me = this;
    }
}
