public interface HttpConnectorListener {
    void handleConnectorEvent(int request_type, int response_code, byte[] response_data);
}
