/*
 * Picks the ad network and limits how often post-interstitial ads may run. getRemoteConfigs first
 * restores the last saved network into the static ADS_NETWORK, then fetches a remote JSON config
 * in the background. On success it saves the "ads" value and calls the listener only when that
 * value differs from the one in use. canShowPostInterstitial keeps a process-wide counter, so
 * every caller shares one limit.
 */
package app.norvinia.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsController {

    static final boolean SHOW_ADS = true;

    /**
     * Process-wide counter shared by all callers; only canShowPostInterstitial changes it.
     */
    static int postInterstitialShowed = 0;
    static final int SHOW_POST_INTERSTITIAL_TIMES = 2;

    static final boolean UNITY_TEST = false;
    static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    static final String UNITY_INTERSTITIAL_ID = "Interstitial_Android";
    static final String UNITY_BANNER_ID = "Banner_Android";

    static final String APP_OPEN_UNIT_ID = "YOUR_APP_OPEN_UNIT_ID";

    static final String ADS_NETWORK_KEY = "ads_network_key";
    /**
     * Starts as admob; getRemoteConfigs replaces it with the saved value at once and with the
     * remote "ads" value later.
     */
    static String ADS_NETWORK = "admob";
    static final String ADS_NETWORK_UNITY = "unity";
    static final String ADS_NETWORK_ADMOB = "admob";

    interface RemoteConfigsListener {
        public void onChanges();
    }

    /**
     * The context is cast to Activity both here and in the callback, so any other Context type
     * throws ClassCastException.
     */
    static void getRemoteConfigs(Context context, AdsController.RemoteConfigsListener onChanges) {

        //VERIFICA PRIMEIRO QUAL É O ÚLTIMO TIPO DE ADS QUE ESTAVA SENDO USADO
        String lastNetwork = SharedPreferencesManager.get((Activity) context, ADS_NETWORK_KEY);
        // The literal string "null" means nothing was saved, so the current default is kept.
        if (!lastNetwork.equals("null")) {
            ADS_NETWORK = lastNetwork;

        }

        //FAZ REQUISIÇÃO DAS CONFIGURAÇÕES REMOTAS DE ADS
        new HttpRequest(context).fetch("https://config-host.example/configs.txt", HttpRequest.GET, new HashMap<>(), "SERVERS", new HttpRequestOnEvent() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    //ads default : admob, unity

                    boolean changed = false;

                    // Compare before overwriting: saved "admob" with remote "unity" sets changed
                    // and fires the listener; equal values are still saved but fire nothing.
                    if (ADS_NETWORK.equals(jsonObject.getString("ads")) == false) {
                        changed = true;
                    }


                    Log.d("NETWORK_ADS", jsonObject.getString("ads"));

                    ADS_NETWORK = jsonObject.getString("ads");
                    // Saving here lets the next launch start on this network before its own fetch
                    // returns.
                    SharedPreferencesManager.set((Activity) context, AdsController.ADS_NETWORK_KEY, ADS_NETWORK);

                    if (changed) {
                        Log.d("CHANGEDDD", "ss");
                        onChanges.onChanges();
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing "ads" key lands here: the network, the
                    // preference and the listener are left untouched.
                    e.printStackTrace();
                }
            }

            // Request failures are ignored, so the value restored from preferences stays active.
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    static boolean canShowPostInterstitial() {

        // With a limit of 2, counts 0 and 1 pass, so the first two calls return true. The
        // counter is static and resets only when the process restarts.
        if (postInterstitialShowed < SHOW_POST_INTERSTITIAL_TIMES) {
            postInterstitialShowed += 1;
            return true;
        }

        return false;

    }
}
