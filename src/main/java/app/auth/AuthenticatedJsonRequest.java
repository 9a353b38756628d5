package app.auth;

import com.welvavia.app.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatedJsonRequest extends c.a.c.p.i_2 {
    public AuthenticatedJsonRequest(BaseActivity activity, int method, String url, c.a.c.l_2.b_2 listener, c.a.c.l_2.a_2 errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> n() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("cache-control", "no-cache");
        return headers;
    }
}
