package app.norvinia.mobile;

import com.android.volley.VolleyError;

/**
 * Both callbacks ignore their arguments.
 */
class RequestsListener implements HttpRequestOnEvent {
    @Override
    public void onError(final VolleyError error) {

    }

    @Override
    public void onSuccess(final String response) {

    }
}
