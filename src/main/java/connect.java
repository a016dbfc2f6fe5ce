import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asks the licence server over GPRS whether the lock code has been paid for. It runs in its own
 * thread, so the waiting screen shows meanwhile, and hands the reply's body to proccessMsg. The
 * server's URL is the Lock-Server-URL attribute; a failed connection hands on an empty body, which
 * shows the connection-error screen.
 */
public class connect implements Runnable {
    private lock_gprs midlet;
    private String lockCode;

    public connect(lock_gprs midlet, String lockCode) {
        this.midlet = midlet;
        this.lockCode = lockCode;
        new Thread(this).start();
    }

    public void run() {
        String body = "";
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(midlet.getAppProperty("Lock-Server-URL") + "?lockCode="
                    + lockCode);
            in = connection.openInputStream();
            StringBuffer buffer = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                buffer.append((char) c);
            }
            body = buffer.toString();
        } catch (Exception e) {
            // no connection: the empty body shows the connection-error screen
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        midlet.proccessMsg(body);
    }
}
