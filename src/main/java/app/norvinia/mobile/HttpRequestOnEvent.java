package app.norvinia.mobile;

import com.android.volley.VolleyError;

/**
 * Answers of an HttpRequest, delivered on the main thread.
 */
interface HttpRequestOnEvent {
    void onSuccess(String result);

    void onError(VolleyError error);
}
