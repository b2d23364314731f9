/*
 * Each time this receiver gets a broadcast, it builds an ad controller for the given context and
 * asks it to load a notification. No state is kept between broadcasts.
 */
package lanritra.itachivssasukelwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Leadbolt.AdController;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// For Leadbolt
		AdController myController = new AdController(context, "YOUR_LEADBOLT_SECTION_ID");
		myController.loadNotification();
	}
}
