/*
 * Stores app settings and user and session values as key-value pairs in a private
 * SharedPreferences file named "storyapp". The constructor opens the file and creates one editor
 * that every setter reuses. Each setter puts one value and commits it at once, so a getter called
 * afterwards sees the new value. Getters read through prefs and return a per-key default when the
 * key is absent. Many keys have only a getter or only a setter in this class.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    public Context context;
    public SharedPreferences prefs;
    /**
     * All setters share this one editor for the object's lifetime. Every setter commits right
     * after its put, so no staged change is left pending between calls.
     */
    public SharedPreferences.Editor editor;


    public AppPreferences(Context context) {

        this.context = context;
        // MODE_PRIVATE limits the file to this app. Any other AppPreferences built in the same app
        // opens the same "storyapp" file, so instances see each other's committed values.
        prefs = context.getSharedPreferences(
                "storyapp", Context.MODE_PRIVATE);
        editor = prefs.edit();

    }

    public void setEpi(String param) {
        editor.putString("setepi", param);
        // commit writes to disk synchronously before returning, unlike apply. A setter called on
        // the main thread therefore waits for the disk write.
        editor.commit();
    }

    public void setFixSdrToken(boolean param) {
        editor.putBoolean("fixSdrToken", param);
        editor.commit();
    }


    public String getAlreadyPlayed() {
        // The default is the empty string, so callers cannot tell a stored empty value from a key
        // that was never written.
        return prefs.getString("already_played", "");
    }

    public void setAlreadyPlayed(String param) {
        editor.putString("already_played", param);
        editor.commit();
    }

    public int getCounterStorySaga() {
        // Returns 0 until a counter has been committed.
        return prefs.getInt("counter_story_saga", 0);
    }

    public void setCounterStorySaga(int param) {
        editor.putInt("counter_story_saga", param);
        editor.commit();
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException. The same
     * holds for setAudioPlaying and setContiniousStarting.
     */
    public void setContinious(Boolean is_continious) {
        editor.putBoolean("is_continious", is_continious);
        editor.commit();
    }

    public Boolean getContinious() {
        return prefs.getBoolean("is_continious", false);
    }

    public String getDayNight() {
        // Returns "day" when nothing is stored. This string key is separate from the boolean
        // "THEME" key that getTheme and setTheme use.
        return prefs.getString("day_night", "day");
    }

    public void setTheme(boolean theme) {
        editor.putBoolean("THEME", theme);
        editor.commit();
    }

    public boolean getTheme() {

        return prefs.getBoolean("THEME", false);
    }

    public String getDownload() {
        return prefs.getString("download", "");
    }

    public void setDownload(String param) {
        editor.putString("download", param);
        editor.commit();
    }

    public String getAge3To5Yrs() {
        // The three age-range getters read strings, not booleans, and default to "yes". Each range
        // reads as "yes" until some other string is stored under its key.
        return prefs.getString("3_5_yrs", "yes");
    }

    public String getAge6To7Yrs() {
        return prefs.getString("6_7_yrs", "yes");
    }

    public String getAge8Yrs() {
        return prefs.getString("8_yrs", "yes");
    }


    public boolean getLogin() {
        return prefs.getBoolean("is_login", false);
    }

    public void setLogin(boolean param) {
        editor.putBoolean("is_login", param);
        editor.commit();
    }

    public void setDownloadingFinished(boolean param) {
        editor.putBoolean("is_downloading_finish",
                param);
        editor.commit();
    }

    public void setDownloading(boolean param) {
        editor.putBoolean("is_downloading",
                param);
        editor.commit();
    }

    public void  setAudioPlaying(Boolean param) {
        editor.putBoolean("audio_is_playing",
                param);
        editor.commit();
    }
    public Boolean getAudioPlaying() {
        return prefs.getBoolean("audio_is_playing", false);
    }


    public void  setContiniousStarting(Boolean param) {
        editor.putBoolean("is_continious_starting",
                param);
        editor.commit();
    }

    public String getKeyJsonData1() {
        return prefs.getString("key_json_data1", "");
    }

    public void setStoryFavoris(String param) {
        editor.putString("story_favoris", param);
        editor.commit();
    }

    public String getStoryFavoris() {
        return prefs.getString("story_favoris", "");
    }

    public String getPriceSubscriptionProduct() {
        return prefs.getString("price_subscription_product", "");
    }

    public void setPlayId(String param) {
        editor.putString("playid", param);
        editor.commit();
    }

    public void setPointZero(String param) {
        editor.putString("point_zero", param);
        editor.commit();
    }

    public String getAllArry() {
        return prefs.getString("allarry", "");
    }

    public String getRandomTitleThemaArry() {
        return prefs.getString("randomTitlethemaArry", "");
    }

    public String getPlayId() {
        return prefs.getString("playid", "");
    }

    public void setProgressionUser(String param) {
        editor.putString("progression_user", param);
        editor.commit();
    }
    public boolean getSubscription() {
        // Defaults to false, so the user counts as not subscribed until setSubscription(true) has
        // been committed.
        return prefs.getBoolean("subscription", false);
    }

    public boolean getPremiumEncart(){
        return prefs.getBoolean("premium_encart",false);
    }

    public void setSearch(String param) {
        editor.putString("search", param);
        editor.commit();
    }

    public void setSubscription(boolean param) {
        editor.putBoolean("subscription", param);
        editor.commit();
    }

    public String getSearch() {
        return prefs.getString("search", "");
    }

    public void setTimestampJsonDownload(String param) {
        editor.putString("timestamp_json_download", param);
        editor.commit();
    }

    public void setAutologinToken(String param) {
        // The key is "sdr_api_autologin_token", which does not match the method name. Any reader
        // must use this exact key.
        editor.putString("sdr_api_autologin_token", param);
        editor.commit();
    }

    public void setUserName(String param) {
        editor.putString("user_name", param);
        editor.commit();
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    public String getUserEmail() {
        return prefs.getString("user_email", "");
    }

    public String getUserId() {
        return prefs.getString("userId", "");
    }

    public void  setPlayJson(String param) {
        editor.putString("play_json", param);
        editor.commit();
    }

    public void setFullName(String param) {
        editor.putString("full_name", param);
        editor.commit();
    }

}
