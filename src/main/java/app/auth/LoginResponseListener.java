/*
 * Handles a login response by parsing its JSON body. On status "200 OK" it stores the user's
 * subscription flag, email, name, display name, login flag, token and id in the fragment's static
 * preferences, then opens the main screen and finishes the host activity. Any other status shows
 * an error dialog, and malformed or incomplete JSON is only printed.
 */
package app.auth;

import android.content.Intent;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseListener implements Response.Listener {
    public final RegistrationFragment fragment;

    public LoginResponseListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object response) {
        // The cast expects the body as a String; another type throws ClassCastException, which the
        // JSONException catch does not handle.
        String strResponse = (String) response;
        // Dismissed before parsing, so the spinner closes on every path, including parse failures.
        AppUtils.loadingController.dismiss();
        try {

            JSONObject jsonObject = new JSONObject(strResponse);

            String apiStatus = jsonObject.getString("status");
            // The match ignores case, so "200 ok" also counts as success.
            if (apiStatus.equalsIgnoreCase("200 OK")) {
                JSONObject jsonObject1 = jsonObject.getJSONObject("user");
                JSONObject jsonObjectSubscription = jsonObject1.getJSONObject("subscription");
                boolean isActive = jsonObjectSubscription.getBoolean("active");
                RegistrationFragment.userPrefs.setSubscription(isActive);
                String email = jsonObject1.getString("email");
                // Email and display name are written only when non-empty, so an empty value keeps
                // whatever was stored before.
                if (!email.isEmpty()) {
                    AppPreferences prefs = RegistrationFragment.userPrefs;
                    prefs.editor.putString("user_email", email);
                    prefs.editor.commit();
                }
                String last_name = jsonObject1.getString("last_name");
                String first_name = jsonObject1.getString("first_name");
                // A name is stored only if at least one part is non-empty, as last then first:
                // "Durand" and "Marie" give "Durand Marie", and an empty last name gives " Marie".
                if (last_name.isEmpty() && first_name.isEmpty()) {

                } else {

                    RegistrationFragment.userPrefs.setFullName(last_name + " " + first_name);
                }
                String username = jsonObject1.getString("display_name");
                if (!username.isEmpty()) {

                    AppPreferences prefs = RegistrationFragment.userPrefs;
                    prefs.editor.putString("user_name", username);
                    prefs.editor.commit();
                }


                RegistrationFragment.userPrefs.setLogin(true);
                String sdrToken = jsonObject1.getString("sdr_token");
                RegistrationFragment.userPrefs.setAutologinToken(sdrToken);
                RegistrationFragment.userPrefs.editor.putString("userId", jsonObject1.getString("id"));
                RegistrationFragment.userPrefs.setFixSdrToken(true);
                Intent intent = new Intent(fragment.getContext(), MainActivity.class);
                fragment.startActivity(intent);
                // Finishing the host activity takes the login screen off the back stack, so Back
                // from the main screen does not return to it.
                fragment.hostActivity.finish();
            } else {
                AppUtils.showPrettyDialog(fragment.getActivity(), "Quelque chose a mal tourn\u00e9\n.", "Oops!");
            }

        } catch (JSONException e) {
            // A missing key or non-JSON body lands here; values stored before the failing read
            // stay saved, and no navigation or dialog follows.
            e.printStackTrace();
        }
    }
}
