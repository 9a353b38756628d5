/*
 * Gson type token so preferences JSON decodes as a list of integers.
 */
package app.ui.adapter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class IntegerListTypeToken extends TypeToken<List<Integer>> {
    public IntegerListTypeToken(HeroAdapter adapter) {
    }
}
