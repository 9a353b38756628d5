package app.callback;

public interface MessageListener {
    void onMessage(String client2Sata);
}
