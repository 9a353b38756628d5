package app.content;

import android.util.Log;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.welvavia.app.ui.activities.MainActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error listener that handles server errors for the main activity
 */
public class MainErrorListener implements c.a.c.l_2.a_2 {

    public final MainActivity mainActivity;

    public MainErrorListener(MainActivity mainActivity2) {
        this.mainActivity = mainActivity2;
    }

    @Override
    public void a(VolleyError volleyError) {
        c.a.c.n_2.b("", c.a.b.a.a_2.z(volleyError, c.a.b.a.a_2.l("Error: ")));

        c.a.c.i_2 networkResponse = volleyError.j;
        if (volleyError instanceof ServerError && networkResponse != null) {
            try {
                String string = new String(networkResponse.a, b.v.a_2.i(networkResponse.b, "utf-8"));
                JSONObject jSONObject = new JSONObject(string);
                Log.e("ErrorLog", "Error: " + jSONObject.toString());

                MainActivity.onServerError(this.mainActivity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }
}
