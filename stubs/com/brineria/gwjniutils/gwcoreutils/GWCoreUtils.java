// Stand-in for the game's native core utilities: quits the app by ending its process.
package com.brineria.gwjniutils.gwcoreutils;

import android.os.Process;

public class GWCoreUtils {
    public static void execApplicationQuit() {
        Process.killProcess(Process.myPid());
    }
}
