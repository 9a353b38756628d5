package app.content;

import com.welvavia.app.ui.activities.MainActivity;

/**
 * Returns the raw body as a String, which the listeners in this package cast to.
 */
public class JsonStringRequest extends c.a.c.p.i_2 {

    public JsonStringRequest(MainActivity activity, int Method, String url, c.a.c.l_2.b_2 listener, c.a.c.l_2.a_2 errorListener) {
        super(Method, url, listener, errorListener);
    }

    @Override
    public String l() {
        return "application/json;";
    }
    @Override
    public c.a.c.l_2<String> v(c.a.c.i_2 response) {
        // Decoded with the platform default charset.
        String responseString = new String(response.a);
        c.a.c.a_2.a_3 cacheEntry = b.v.a_2.h(response);
        return new c.a.c.l_2<>(responseString, cacheEntry);
    }
}
