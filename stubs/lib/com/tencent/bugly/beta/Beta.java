/* Stand-in for Bugly's upgrade Beta (not served by any registry; no upgrade server here): an upgrade
 * check always finds no newer version than the one installed, so nothing is offered. */
package com.tencent.bugly.beta;

import android.util.Log;

public class Beta {
    public static void checkUpgrade() {
        Log.i("Beta", "checkUpgrade: no newer version");
    }
}
