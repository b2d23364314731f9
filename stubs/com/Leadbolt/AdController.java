// Stand-in for the Leadbolt ad service's AdController: it shows no notification and only logs
// that one was asked for. Only the members this project calls.
package com.Leadbolt;

import android.content.Context;
import android.util.Log;

public class AdController {

    private final String sectionId;

    public AdController(Context context, String sectionId) {
        this.sectionId = sectionId;
    }

    public void setAsynchTask(boolean asynchTask) {
    }

    public void loadNotification() {
        Log.i("AdController", "notification asked for, section " + sectionId + "; no ad is shown");
    }
}
