/*
 * Callback contract that hands implementers one String message per onMessage call.
 */
package app.callback;

public interface MessageListener {
    void onMessage(String message);
}
