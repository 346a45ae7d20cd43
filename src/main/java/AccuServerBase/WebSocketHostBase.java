package AccuServerBase;

// The WebSocket host as the core calls it.
public interface WebSocketHostBase {
    public void handleException(Exception e);

    public void sendAdapterMessage(String integratorMessage);

    public String waitForReply(String tag);

    public void setReply(String key, String data);
}
