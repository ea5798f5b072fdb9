/**
 * Callback that receives the request type, the outcome code from HttpConnector, and the reply
 * bytes, which are null on NETWORK_ERROR.
 */
public interface HttpConnectorListener {
    void handleConnectorEvent(int requestType, int responseCode, byte[] responseData);
}
