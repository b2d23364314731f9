/*
 * Shows the wallpaper's settings screen from an XML preference resource and stores its values in
 * the preferences file named by the wallpaper service. The activity is registered as a change
 * listener from creation until it is destroyed. Its helper methods look up app resources by name
 * at run time. When a lookup fails, each one returns a default: 0, an empty string, false or an
 * empty array.
 */
package lanritra.itachivssasukelwp;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.appbrain.AppBrain;

public class LiveWallpaperSettings extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {
    private Preference mCounter_settings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The file name must be set before addPreferencesFromResource, so the preferences read and
        // write the same file that the wallpaper reads.
        getPreferenceManager().setSharedPreferencesName(
                SBLiveWallpaper.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.lwp_settings);
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Ads
        AppBrain.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration made in onCreate, so the listener does not outlive the
        // activity.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onBackPressed() {
        // An interstitial may be shown before the screen closes, so a back press always ends the
        // activity.
        AppBrain.getAds().maybeShowInterstitial(this);
        finish();
    }

    public int getIntegerResource(String key) {
        int integerValue = 0;
        try {
            // A missing name gives identifier 0, and getInteger then throws; the catch turns that
            // into the default 0.
            integerValue = (getResources().getInteger(getResources()
                    .getIdentifier(key, "integer", getPackageName())));

        } catch (Exception e) {
        }

        return integerValue;
    }

    public String getStringResource(String key) {
        String stringValue = "";
        try {
            stringValue = getResources().getString(
                    getResources().getIdentifier(key, "string",
                            getPackageName()));

        } catch (Exception e) {
        }

        return stringValue;
    }

    public boolean getBooleanResource(String key) {
        boolean booleanValue = false;
        try {
            // Only the exact string "true" counts. A missing resource gives an empty string, so
            // the result is false.
            if (getStringResource(key).equals("true"))
                booleanValue = true;
            else
                booleanValue = false;
        } catch (Exception e) {
        }

        return booleanValue;
    }

    public String[] getStringArrayResource(String key) {
        String[] arrayValue = {};
        try {
            // If this lookup fails, the empty array is kept, so getStringArrayResourceCount
            // returns 0.
            arrayValue = getResources().getStringArray(
                    getResources().getIdentifier(key, "array",
                            getPackageName()));

        } catch (Exception e) {
        }

        return arrayValue;
    }

    public int getStringArrayResourceCount(String key) {
        return getStringArrayResource(key).length;
    }
}
