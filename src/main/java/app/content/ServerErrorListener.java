package app.content;

import android.util.Log;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.welvavia.app.ui.activities.MainActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs every error. Only a ServerError that carries a response also has its body decoded and
 * logged as JSON. A body that is not JSON only prints a stack trace.
 */
public class ServerErrorListener implements c.a.c.l_2.a_2 {
    public ServerErrorListener(MainActivity mainActivity) {
    }

    @Override
    public void a(VolleyError volleyError) {
        c.a.c.n_2.b("", c.a.b.a.a_2.z(volleyError, c.a.b.a.a_2.l("Error: ")));
        c.a.c.i_2 networkResponse = volleyError.j;
        if (volleyError instanceof ServerError) {
            if (networkResponse != null) {
                try {
                    String jsonError = new String(networkResponse.a, b.v.a_2.i(networkResponse.b, "utf-8"));
                    Log.e("Deeeeeep", "Error: " + new JSONObject(jsonError).toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
