/*
 * Wraps a Volley StringRequest so callers pass a URL, a method, form parameters, a tag and a
 * listener. The request is queued on one RequestQueue shared by every instance.
 */
package app.norvinia.mobile;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * String requests over the app's single Volley queue.
 */
public class HttpRequest {

    static final int GET = Request.Method.GET;

    private static RequestQueue requestQueue;
    private final Context context;

    public HttpRequest(Context context) {
        this.context = context;
    }

    /**
     * params are sent as form parameters; Volley sends them only with methods that have a body.
     */
    public void fetch(String url, int method, HashMap<String, String> params, String tag, HttpRequestOnEvent listener) {
        StringRequest request = new StringRequest(method, url, listener::onSuccess, listener::onError) {
            @Override
            protected Map<String, String> getParams() {
                // Returned as given; null means no form parameters are sent.
                return params;
            }
        };
        request.setTag(tag);
        getRequestQueue(context).add(request);
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built once from the application context, so the queue does not keep the passed
            // activity alive. The synchronized modifier stops two first calls from making two
            // queues.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
