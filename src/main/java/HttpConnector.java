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

    public int action = UPLOAD_AND_RETURN_SCORE_AND_POS;
    
    public HttpConnector(HttpConnectorListener listener, String url, String name, String level, String version, int score, int pos, int action, int initialPos, String[] level_list) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream tmp = new DataOutputStream(bos);
        try {
            tmp.writeInt(action);
            switch (action)
            {
                default:
                    tmp.writeInt(pos);
                    tmp.writeInt(initialPos);
                    tmp.writeUTF(name);
                    tmp.writeUTF(level);
                    tmp.writeInt(score);
                    tmp.writeUTF(version);
                    if (level_list != null && level_list.length != 0)
                    {
                        tmp.writeByte(level_list.length);
                        for (int i = 0; i < level_list.length; i++) {
                            tmp.writeUTF(level_list[i]);
                        }
                    }
                    else
                    {
                        tmp.writeByte(0);
                    }
                    break;
                case RETURN_SCORELIST:
                    tmp.writeInt(pos);
                    tmp.writeInt(initialPos);
                    if (level_list != null && level_list.length != 0)
                    {
                        tmp.writeByte(level_list.length);
                        for (int i = 0; i < level_list.length; i++) {
                            tmp.writeUTF(level_list[i]);
                        }
                    }
                    else
                    {
                        tmp.writeByte(0);
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        data = encrypt(bos.toByteArray(), KEY);
        System.out.println("data:" + data.length);

        this.action = action;
        this.listener = listener;
        this.url = url;
        new Thread( this ).start();
    }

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
            DataInputStream respond = connection.openDataInputStream();
            final int responseCode = connection.getResponseCode();
            byte[] tmp;
            if (responseCode != HttpConnection.HTTP_OK) {
                // Something went wrong
                throw new Exception();
            }
            final int width = (int)connection.getLength();
            if (width == -1)
            {
                // Use a temporary buffer, since the length
                // of the response was not returned.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch;
                while ((ch = respond.read()) != -1) {
                    bos.write(ch);
                }

                tmp = bos.toByteArray();
                respond.close();
            }
            else
            {
                // The data length is known, so read it all at once
                tmp = new byte[width];
                respond.readFully(tmp);
                respond.close();
            }
            switch (action)
            {
                case UPLOAD_AND_RETURN_SCORE_AND_POS:
                    listener.handleConnectorEvent(action, SCORE_AND_POS_OK, tmp);
                    break;
                case UPLOAD_AND_RETURN_SCORELIST:
                case RETURN_SCORELIST:
                    listener.handleConnectorEvent(action, SCORES_LIST_OK, tmp);
                    break;
            }
        } catch (Exception ex) {
            listener.handleConnectorEvent(action, NETWORK_ERROR, null);
        } finally {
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
    public HttpConnection connection;
    public String url;
    public byte[] data;
}
