/*
 * Sends one score-server request on a background thread and reports the result through
 * HttpConnectorListener. The constructor serializes the request fields with DataOutputStream, XORs
 * the bytes with KEY, stores them with the listener and URL, and starts the thread last so that
 * run sees all of them. run POSTs the bytes, reads the whole reply and calls handleConnectorEvent
 * with the action and an outcome code.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * General purpose HTTP request class.
 */
public class HttpConnector implements Runnable
{
    public static final byte[] KEY = "SCORE_SERVER_KEY".getBytes();
    public static final int UPLOAD_AND_RETURN_SCORE_AND_POS = 0;
    public static final int UPLOAD_AND_RETURN_SCORELIST = 1;
    public static final int RETURN_SCORELIST = 2;
    public static final int NETWORK_ERROR = 0;
    public static final int SCORE_AND_POS_OK = 1;
    public static final int SCORES_LIST_OK = 2;

    /**
     * Request type; it also decides which success code run reports.
     */
    public int action = UPLOAD_AND_RETURN_SCORE_AND_POS;
    
    public HttpConnector(HttpConnectorListener listener, String url, String gameName, String playerName, String version, int score, int gameId, int action, int portalId, String[] fields) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Layout: the action int first. Every action except RETURN_SCORELIST then sends
            // gameId, portalId, gameName, playerName, score and version, while RETURN_SCORELIST
            // sends only gameId and portalId. Both end with a count byte followed by that many UTF
            // strings.
            dos.writeInt(action);
            switch (action)
            {
                default:
                    dos.writeInt(gameId);
                    dos.writeInt(portalId);
                    dos.writeUTF(gameName);
                    dos.writeUTF(playerName);
                    dos.writeInt(score);
                    dos.writeUTF(version);
                    if (fields != null && fields.length != 0)
                    {
                        // writeByte keeps only the low 8 bits of the length.
                        dos.writeByte(fields.length);
                        for (int i = 0; i < fields.length; i++) {
                            dos.writeUTF(fields[i]);
                        }
                    }
                    else
                    {
                        dos.writeByte(0);
                    }
                    break;
                case RETURN_SCORELIST:
                    dos.writeInt(gameId);
                    dos.writeInt(portalId);
                    if (fields != null && fields.length != 0)
                    {
                        dos.writeByte(fields.length);
                        for (int i = 0; i < fields.length; i++) {
                            dos.writeUTF(fields[i]);
                        }
                    }
                    else
                    {
                        dos.writeByte(0);
                    }
                    break;
            }
        } catch (Exception ex) {
            // A write failure is only printed; whatever was written before it is still encrypted
            // and sent.
            ex.printStackTrace();
        }

        data = encrypt(bos.toByteArray(), KEY);
        System.out.println("data:" + data.length);

        this.action = action;
        this.listener = listener;
        this.url = url;
        new Thread( this ).start();
    }

    /**
     * XORs each byte with the key repeated cyclically, in place, and returns the same array; with
     * the 16-byte KEY, byte 17 uses key[1]. Applying it twice restores the input.
     */
    public static byte[] encrypt(final byte[] data, final byte[] key)
    {
        for (int i=0; i < data.length; ++i) 
            data[i] = (byte) (data[i] ^ key[i % key.length]);

        return data;
    }

    public void run()
    {
        try
        {
            // Open connection
            connection = (HttpConnection)Connector.open(url);

            // Send data
            connection.setRequestMethod( HttpConnection.POST );
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("ms-ua", "nokia/6310i");

            OutputStream out = connection.openOutputStream();
            for (int i = 0; i < data.length; ++i)
                out.write(data[i]);
            out.close();

            // Receive response
            DataInputStream input = connection.openDataInputStream();
            final int responseCode = connection.getResponseCode();
            byte[] response;
            // Any status other than 200 is reported like a transport failure, as NETWORK_ERROR
            // with null data.
            if (responseCode != HttpConnection.HTTP_OK) {
                // Something went wrong
                throw new Exception();
            }
            final int length = (int)connection.getLength();
            // getLength returns -1 when the server sends no length, so the stream is then read to
            // end of file.
            if (length == -1)
            {
                // Use a temporary buffer, since the length
                // of the response was not returned.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch;
                while ((ch = input.read()) != -1) {
                    bos.write(ch);
                }

                response = bos.toByteArray();
                input.close();
            }
            else
            {
                // The data length is known, so read it all at once
                response = new byte[length];
                input.readFully(response);
                input.close();
            }
            // The reply is passed on as received. Action 0 reports SCORE_AND_POS_OK and actions 1
            // and 2 report SCORES_LIST_OK; other values get no callback on success. The listener
            // runs on this connector thread.
            switch (action)
            {
                case UPLOAD_AND_RETURN_SCORE_AND_POS:
                    listener.handleConnectorEvent(action, SCORE_AND_POS_OK, response);
                    break;
                case UPLOAD_AND_RETURN_SCORELIST:
                case RETURN_SCORELIST:
                    listener.handleConnectorEvent(action, SCORES_LIST_OK, response);
                    break;
            }
        } catch (Exception ex) {
            listener.handleConnectorEvent(action, NETWORK_ERROR, null);
        } finally {
            // The connection is closed after both success and failure; errors while closing are
            // only printed.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public HttpConnectorListener listener;
    /**
     * Kept as a field so that the finally block can close it even when a later step threw.
     */
    public HttpConnection connection;
    public String url;
    public byte[] data;
}
