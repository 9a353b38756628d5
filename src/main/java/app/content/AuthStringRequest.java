package app.content;

import android.util.Base64;

import com.welvavia.app.ui.activities.MainActivity;

import java.util.Map;

import app.prefs.AppUtils;

/**
 * Custom authentication for a string request
 */
public class AuthStringRequest extends c.a.c.p.i_2 {

    public AuthStringRequest(MainActivity mainActivity, int i, String str, c.a.c.l_2.b_2 responseListener, c.a.c.l_2.a_2 listener) {
        super(i, str, responseListener, listener);
    }

    @Override
    public Map<String, String> n() {

        c.b.a.b_2 dialog = AppUtils.loadingDialog;
        String credentials = c.a.b.a.a_2.g("YOUR_CONSUMER_KEY", ":", "YOUR_CONSUMER_SECRET");
        String base64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        String basic = "Basic ";
        String key = "Content-Type";
        String value = "application/json";

        return c.a.b.a.a_2.q("Authorization", c.a.b.a.a_2.l(basic).append(base64).toString(), key, value);
    }

    @Override
    public c.a.c.l_2<String> v(c.a.c.i_2 response) {
        String string = new String(response.a);
        c.a.c.a_2.a_3 entry = b.v.a_2.h(response);

        return new c.a.c.l_2<>(string, entry);
    }
}
