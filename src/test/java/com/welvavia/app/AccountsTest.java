/*
 * Robolectric tests that drive the account screens by clicking real views and typing into their
 * fields against the server run by ServerRule, then check stored preferences, started intents, the
 * latest dialog, the loading HUD and the server's own records. Server answers arrive
 * asynchronously, so each step waits through ServerRule.waitFor. The Facebook steps run without
 * Facebook's servers: setup holds the SDK's executor, answerFacebook builds the login result the
 * SDK's activity would return, and a hand-built Graph profile goes to the app's profile callback.
 * The helpers at the end start screens from the last started intent and read dialog text.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.activities.ResetPasswordActivity;
import com.welvavia.app.ui.activities.SignupActivity;
import com.welvavia.app.ui.fragments.TermsTipFragment;
import com.welvavia.stubserver.StoryServer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.auth.FacebookLoginCallback;
import app.auth.FacebookProfileCallback;
import app.auth.FragmentFacebookProfileCallback;
import app.auth.RegistrationFragment;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The rule runs the StoryServer whose users, request log, reset requests and subscription
     * updates the tests check.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Kept so the SDK's own executor can be restored after each test.
     */
    private Executor facebookExecutor;

    /** Facebook's servers never answer here: the SDK's own requests (Graph /me, profile) are not run. */
    @Before
    public void holdFacebookRequests() {
        facebookExecutor = FacebookSdk.getExecutor();
        // Tasks handed to this executor are dropped, so the SDK's background work never starts.
        FacebookSdk.setExecutor(command -> { });
    }

    @After
    public void releaseFacebookRequests() {
        FacebookSdk.setExecutor(facebookExecutor);
    }

    @Test
    public void emailSignInFromHomeSignsInAndReturnsHome() {
        // Starting home with no intent uses the package's launch intent, as the launcher would.
        MainActivity home = startHome(null);
        home.findViewById(R.id.loginEmailBtn).performClick();
        LoginActivity login = next(home, LoginActivity.class);

        type(login, R.id.edt_email, "marie@example.com");
        type(login, R.id.edt_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The check is given to waitFor because the server's answers arrive asynchronously.
        ServerRule.waitFor(login::isFinishing);

        AppPreferences prefs = new AppPreferences(login);
        assertTrue(prefs.getLogin());
        assertFalse(prefs.getSubscription());
        assertEquals("7", prefs.getUserId());
        Intent intent = shadowOf(login).getNextStartedActivity();
        // MainActivity copies this extra into the home fragment's arguments, so the restarted home
        // knows it follows a sign-in.
        assertTrue(intent.getBooleanExtra("isLoginAction", false));
        MainActivity back = startHome(intent);
        assertEquals("Marie Durand", ((TextView) back.findViewById(R.id.user_name)).getText().toString());
        assertEquals("marie@example.com", ((TextView) back.findViewById(R.id.user_email)).getText().toString());
    }

    @Test
    public void emailSignInChecksTheFormAndRejectsWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each row is email then password: an empty email, an email with no domain suffix, and an
        // empty password; the first two expect the same message.
        String[][] forms = {{"", "secret1"}, {"marie@example", "secret1"}, {"marie@example.com", ""}};
        String[] messages = {"Merci de saisir une adresse email valide.", "Merci de saisir une adresse email valide.",
                "Vous avez oubli\u00e8 de saisir votre passe"};
        for (int i = 0; i < forms.length; i++) {
            type(login, R.id.edt_email, forms[i][0]);
            type(login, R.id.edt_password, forms[i][1]);
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(messages[i], dialogText());
        }
        // Form errors are caught on the device: none of the three attempts reaches the server.
        assertTrue(rule.server.requests().isEmpty());

        // The email field still holds the valid address from the last row, so only the password is
        // wrong.
        type(login, R.id.edt_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        ServerRule.waitFor(() -> dialogText().startsWith("Vos identifiants ne sont pas corrects"));
        assertFalse(AppUtils.loadingController.isShowing());
        assertFalse(login.isFinishing());
        assertFalse(new AppPreferences(login).getLogin());
    }

    @Test
    public void signUpFromLoginScreenRegistersAndSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_signup).performClick();
        SignupActivity signup = next(login, SignupActivity.class);

        type(signup, R.id.edt_name, "Jean Dupont");
        type(signup, R.id.edt_email, "jean@example.com");
        type(signup, R.id.edt_password, "motdepasse");
        ((CheckBox) signup.findViewById(R.id.chk_accepte_les_conditions)).setChecked(true);
        // The terms box is ticked, since an unticked box stops the sign-up at the first form
        // check.
        signup.findViewById(R.id.btn_je_me_connects).performClick();
        ServerRule.waitFor(signup::isFinishing);

        StoryServer.User user = rule.server.user("jean@example.com");
        assertEquals("Jean Dupont", user.name());
        // Query strings are stripped so only method and path are compared; the order is nonce,
        // register, meta update, then the subscription lookup that refreshUserData also requests.
        assertEquals(Arrays.asList("GET /mobileapi/get_nonce/", "GET /sdrmobileapi/user/register/",
                "GET /sdrmobileapi/user/update_user_meta_vars/", "GET /wp-json/sdr/v1/customer/subscriptions/" + user.id()),
                rule.server.requests().stream().map(r -> r.replaceAll("\\?.*", "")).collect(Collectors.toList()));
        AppPreferences prefs = new AppPreferences(signup);
        assertTrue(prefs.getLogin());
        assertEquals(user.id(), prefs.getUserId());
        assertEquals("Jean Dupont", prefs.getUserName());
        assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpChecksTheFormAndRejectsAnEmailInUse() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        CheckBox terms = signup.findViewById(R.id.chk_accepte_les_conditions);
        // Each row is name, email, password and "1" or "0" for the terms box; the unticked row
        // fails first even with every field filled.
        String[][] forms = {{"Jean", "jean@example.com", "pw", "0"}, {"", "jean@example.com", "pw", "1"},
                {"Jean", "", "pw", "1"}, {"Jean", "jean@", "pw", "1"}, {"Jean", "jean@example.com", "", "1"}};
        String[] messages = {"Merci d'accepter nos Conditions", "Vous avez oubli\u00e8 d'entrer votre name.",
                "Vous avez oubli\u00e8 d'entrer votre email.", "Vous avez oubli\u00e8 d'entrer votre valide email.",
                "Vous avez oubli\u00e8 de saisir votre passe."};
        for (int i = 0; i < forms.length; i++) {
            type(signup, R.id.edt_name, forms[i][0]);
            type(signup, R.id.edt_email, forms[i][1]);
            type(signup, R.id.edt_password, forms[i][2]);
            terms.setChecked(forms[i][3].equals("1"));
            signup.findViewById(R.id.btn_je_me_connects).performClick();
            // startsWith allows extra text after the expected message, and the dialog text becomes
            // the assertion message on failure.
            assertTrue(dialogText(), dialogText().startsWith(messages[i]));
        }
        assertTrue(rule.server.requests().isEmpty());

        // Name and terms keep the last row's values, so only the email and password change here.
        type(signup, R.id.edt_email, "marie@example.com");
        type(signup, R.id.edt_password, "autre");
        signup.findViewById(R.id.btn_je_me_connects).performClick();
        ServerRule.waitFor(() -> dialogText().equals("Cette adresse email est d\u00e9j\u00e0 utilis\u00e9e"));
        assertFalse(AppUtils.loadingController.isShowing());
        // Only the account the server started with exists; the rejected address was not registered
        // again.
        assertEquals(1, rule.server.users().size());

        // An account update answered without a status ends in the error dialog, not in the loading HUD.
        rule.server.failPath("/sdrmobileapi/user/update_user_meta_vars", 200);
        // A new address gets past the register step, so the failure lands on the meta update.
        type(signup, R.id.edt_email, "paul@example.com");
        signup.findViewById(R.id.btn_je_me_connects).performClick();
        ServerRule.waitFor(() -> dialogText().startsWith("Une erreur s'est produite"));
        assertFalse(AppUtils.loadingController.isShowing());
    }

    @Test
    public void passwordResetAsksTheServerForAKnownEmailOnly() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_forgot_password).performClick();
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);

        type(reset, R.id.edt_email, "personne@example.com");
        reset.findViewById(R.id.btn_reinit_password).performClick();
        ServerRule.waitFor(() -> dialogText().startsWith("Votre email n'est pas correct"));
        // After a rejection the email field stays shown for another try.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.edt_email).getVisibility());

        type(reset, R.id.edt_email, "marie@example.com");
        reset.findViewById(R.id.btn_reinit_password).performClick();
        ServerRule.waitFor(() -> reset.findViewById(R.id.btn_reinit_password).getVisibility() == View.GONE);
        assertEquals(View.GONE, reset.findViewById(R.id.edt_email).getVisibility());
        // Only the known address reached the server's reset list.
        assertEquals(Arrays.asList("marie@example.com"), rule.server.resetRequests());
    }

    @Test
    public void facebookSignInFromLoginScreenRegistersAUserWithoutEmail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A null email leaves the key out of the profile; the account is then found under an
        // address built from the Facebook id.
        facebook(login, "555", null, "Paul", "Martin");
        ServerRule.waitFor(login::isFinishing);

        StoryServer.User user = rule.server.user("fb555@example.com");
        assertEquals("Paul Martin", user.name());
        AppPreferences prefs = new AppPreferences(login);
        assertTrue(prefs.getLogin());
        assertEquals(user.id(), prefs.getUserId());
        assertEquals("Paul Martin", prefs.getUserName());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookCheckStatusesFromLoginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebook(login, "100200300", "marie@example.com", "Marie", "Durand");   // user_exists_in_social_website
        ServerRule.waitFor(login::isFinishing);
        assertEquals("Marie Durand", new AppPreferences(login).getUserName());

        // Each further attempt needs a fresh screen once the previous one has finished.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebook(login, "999", "marie@example.com", "Marie", "Durand");         // user_exists_in_website_ask_to_login
        ServerRule.waitFor(() -> dialogText().startsWith("Vous poss\u00e9dez d\u00e9j\u00e0 un compte"));
        assertFalse(AppUtils.loadingController.isShowing());

        // This attempt reuses the screen that showed the dialog.
        facebook(login, "555", "paul@example.com", "Paul", "Martin");           // user_not_found: registered
        // Copied to a variable that is never reassigned, because the lambda needs an effectively
        // final one and login changes again below.
        LoginActivity first = login;
        ServerRule.waitFor(first::isFinishing);
        assertEquals("Paul Martin", rule.server.user("paul@example.com").name());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebook(login, "556", "paul@example.com", "Paul", "Martin");           // user_exists_api_created
        ServerRule.waitFor(() -> dialogText().startsWith("Vous poss\u00e9dez d\u00e9j\u00e0 un compte"));
        assertFalse(AppUtils.loadingController.isShowing());

        // The sign-in flag left by the earlier step is cleared before the same Facebook id signs
        // in again.
        new AppPreferences(login).setLogin(false);
        facebook(login, "555", "paul@example.com", "Paul", "Martin");           // user_exists_api_fb_created
        LoginActivity last = login;
        ServerRule.waitFor(last::isFinishing);
        assertTrue(new AppPreferences(login).getLogin());
        // The account the server started with plus the one registered above: the later checks
        // created none.
        assertEquals(2, rule.server.users().size());
    }

    @Test
    public void facebookSignInFromTheHomeButton() throws Exception {
        MainActivity home = startHome(null);
        // The home fragment is looked up by its tag and must be a RegistrationFragment.
        RegistrationFragment fragment = (RegistrationFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");
        facebook(home, fragment, "999", "marie@example.com", "Marie", "Durand"); // user_exists_in_website_ask_to_login
        ServerRule.waitFor(() -> dialogText().startsWith("Vous poss\u00e9dez d\u00e9j\u00e0 un compte"));
        assertFalse(AppUtils.loadingController.isShowing());
        // The home Facebook button stays disabled after the rejection; the menu is closed before
        // the next attempt.
        assertFalse(home.findViewById(R.id.fbLoginBtn).isEnabled());
        home.findViewById(R.id.closeMenuBtnNoUser).performClick();

        facebook(home, fragment, "777", "lea@example.com", "L\u00e9a", "Petit");  // user_not_found: registered
        ServerRule.waitFor(home::isFinishing);
        assertEquals("L\u00e9a Petit", rule.server.user("lea@example.com").name());
        AppPreferences prefs = new AppPreferences(home);
        assertTrue(prefs.getLogin());
        assertEquals("L\u00e9a Petit", prefs.getUserName());
        assertEquals("lea@example.com", prefs.getUserEmail());
        String id = rule.server.user("lea@example.com").id();
        assertEquals(id, prefs.getUserId());

        // A subscription bought afterwards is reported under the account's id.
        MainActivity signedIn = startHome(null);
        // SubscriptionTest supplies the purchase; handlePurchases posts active=1 for the stored
        // user id, which the server records as id=1.
        signedIn.handlePurchases(Collections.singletonList(SubscriptionTest.purchase(0)));
        ServerRule.waitFor(() -> rule.server.subscriptionUpdates().contains(id + "=1"));

        // Signed out, the Home button goes through Facebook again and signs the same account in.
        signedIn.findViewById(R.id.logout).performClick();
        // The fbcheck count is taken first so the assertion below sees exactly one new check for
        // this sign-in.
        int checks = rule.count("POST /wp-json/sdr/v1/fbcheck");
        // After sign-out the home fragment is fetched again through the rule instead of reusing
        // the old one.
        facebook(signedIn, ServerRule.home(signedIn), "777", "lea@example.com", "L\u00e9a", "Petit"); // user_exists_api_fb_created
        ServerRule.waitFor(signedIn::isFinishing);
        assertTrue(prefs.getLogin());
        assertEquals(id, prefs.getUserId());
        assertEquals(checks + 1, rule.count("POST /wp-json/sdr/v1/fbcheck"));
        assertEquals(2, rule.server.users().size());
    }

    @Test
    public void termsScreenShowsTheTermsAndGoesBack() {
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        SignupActivity signup = controller.get();
        signup.findViewById(R.id.txt_cgu_signup).performClick();
        // Pausing here and resuming below runs the sign-up screen's onResume again, as happens
        // when the terms screen closes.
        controller.pause();
        TermsTipFragment terms = next(signup, TermsTipFragment.class);
        assertEquals(terms.getString(R.string.conditions_title), ((TextView) terms.findViewById(R.id.tv_sub_title)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.tv_desc)).getText().toString().startsWith(terms.getString(R.string.conditions_desc)));
        terms.findViewById(R.id.img_close).performClick();
        assertTrue(terms.isFinishing());

        // Back on the sign-up screen, the loading HUD shows on it, not on the closed terms screen.
        controller.resume();
        type(signup, R.id.edt_name, "Jean");
        type(signup, R.id.edt_email, "jean@example.com");
        type(signup, R.id.edt_password, "motdepasse");
        ((CheckBox) signup.findViewById(R.id.chk_accepte_les_conditions)).setChecked(true);
        signup.findViewById(R.id.btn_je_me_connects).performClick();
        assertTrue(AppUtils.loadingController.isShowing());
        // The HUD's context wraps the activity, so its base context is compared with the sign-up
        // screen.
        assertSame(signup, ((ContextWrapper) AppUtils.loadingController.getContext()).getBaseContext());
        ServerRule.waitFor(signup::isFinishing);
    }

    // ---- helpers ----

    private static MainActivity startHome(Intent intent) {
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welvavia.app");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits until the home fragment is attached and the drawer's user_name view exists.
        ServerRule.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT") != null
                && activity.findViewById(R.id.user_name) != null);
        return activity;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails unless the last started activity is of the expected class, then builds and fully
        // sets up a new one from that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog or message view gives an empty string, so the startsWith checks inside
        // waitFor keep polling instead of throwing.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Facebook sign-in from LoginActivity's button. */
    private static void facebook(LoginActivity login, String fbId, String email, String first, String last) throws Exception {
        answerFacebook(login, R.id.btn_facebook, fbId);
        // The Graph profile request never runs here, so the profile callback is called directly
        // with the hand-built profile and a null response.
        new FacebookProfileCallback(new FacebookLoginCallback(login)).onCompleted(profile(fbId, email, first, last), null);
    }

    /** Facebook sign-in from a screen's Facebook button (a RegistrationFragment). */
    private static void facebook(Activity host, RegistrationFragment fragment, String fbId, String email, String first, String last)
            throws Exception {
        answerFacebook(host, R.id.fbLoginBtn, fbId);
        // Same as above, with the fragment's own profile callback.
        new FragmentFacebookProfileCallback(fragment).onCompleted(profile(fbId, email, first, last), null);
    }

    /**
     * Clicks the Facebook button, then answers the Facebook screen the SDK opened with a token for fbId, so the
     * SDK hands the registered FacebookCallback its LoginResult.
     */
    private static void answerFacebook(Activity host, int buttonId, String fbId) throws Exception {
        host.findViewById(buttonId).performClick();
        // The click started FacebookActivity for a result; its request parcel is needed to build a
        // matching result.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle extras = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        Parcelable request = extras.getParcelable("request");
        // A token for fbId with the two permissions the login screen asks for.
        AccessToken token = new AccessToken("token-" + fbId, FacebookSdk.getApplicationId(), fbId,
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // LoginClient.Result.createTokenResult is reached by reflection, with setAccessible,
        // rather than called directly.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
        // The result goes to onActivityResult, and idling the main looper runs whatever the SDK
        // posted from there.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the SDK took the token before the profile step runs.
        assertEquals(fbId, AccessToken.getCurrentAccessToken().getUserId());
    }

    private static JSONObject profile(String fbId, String email, String first, String last) throws Exception {
        JSONObject user = new JSONObject().put("id", fbId).put("first_name", first).put("last_name", last);
        // With no email the key is left out entirely rather than set to null.
        return email == null ? user : user.put("email", email);
    }
}
