// Stand-in for the patch installer's progress display: prints the progress on the console.
package com.adventnet.tools.update;

public class UpdateManagerUtil {

    public static void updateInstallUIProgress(int percent, String status, String message) {
        System.out.println("[install UI] " + percent + "% " + status + " - " + message);
    }

    public static void updateProgress(int percent, String status, String message) {
        System.out.println("[progress] " + percent + "% " + status + " - " + message);
    }
}
