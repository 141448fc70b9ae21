/* Stand-in for Bugly's upgrade Beta (not served by any registry; no upgrade server here): an upgrade
 * check always finds no newer version than the one installed, so nothing is offered; the user is
 * told so. */
package com.tencent.bugly.beta;

import android.app.ActivityThread;
import android.util.Log;
import android.widget.Toast;

public class Beta {
    public static void checkUpgrade() {
        Log.i("Beta", "checkUpgrade: no newer version");
        Toast.makeText(ActivityThread.currentApplication(), "已是最新版本", Toast.LENGTH_SHORT).show();
    }
}
