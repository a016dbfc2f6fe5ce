/*
 * Runs the purchase lock in the emulator against an HttpServer on the loopback address. The server
 * records each request's query and answers with reply. startLock picks a free port, may serve on
 * it, and hands it to the MIDlet as Lock-Server-URL, so a test without a server makes the
 * connection fail. Screens are read through Phone, as a form's text and its command labels joined
 * with '|', along with the records rms_lockCode and rms_isUnlock. The server's threads read reply
 * and hold, which the tests set before a request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import com.sun.net.httpserver.HttpServer;

/** The purchase lock as the phone starts it, against a licence server on this machine that refuses. */
public class LockTest {
    private HttpServer server;
    /**
     * Server threads add to this while the test thread polls it, so the list must take both at
     * once.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * What the server answers; "false" is the reply that leads on to the password screen.
     */
    private volatile String reply = "false";
    /**
     * Each request waits on this before answering: a count of 0 passes straight through, and a
     * test that sets 1 keeps the request pending until it counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private int port;
    private lock_gprs lock;
    /**
     * Labels as Phone.commands joins them, in the order the form adds them, each followed by '|'.
     */
    private static final String PASSWORD_COMMANDS = "Devam|Yeni sifre al|CIKIS|";
    private static final String WRONG_PASSWORD_COMMANDS = "Tekrar dene|Yeni sifre al|CIKIS|";
    private static final String ERROR_COMMANDS = "CIKIS|Tekrar dene|";

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve() throws Exception {
        // Binds the port startLock chose, so a server started after the MIDlet is still found by
        // its next retry.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lock", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = reply.getBytes("US-ASCII");
            // The exact length ends the response stream after the body, which connect reads until
            // the stream ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private void startLock(boolean withServer) throws Exception {
        // Port 0 yields a free port, closed again at once; without serve nothing listens there, so
        // the MIDlet's request fails.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        if (withServer) {
            serve();
        }
        // The MIDlet appends ?lockCode= and its code to this URL, so the server sees the query
        // "lockCode=" plus the stored code.
        lock = (lock_gprs) Phone.start("lock_gprs", "Lock-Server-URL: http://localhost:" + port + "/lock");
    }

    /** Waits for the form to show this text with these commands, which it adds last. */
    private static void waitForForm(String part, String commands) throws Exception {
        // Matching the whole command list waits for the finished form, not just its text.
        Phone.waitFor(() -> Phone.text().contains(part) && Phone.commands().equals(commands));
    }

    private void reachPasswordScreen() throws Exception {
        startLock(true);
        Phone.command("DEVAM");
        waitForForm("Sifreniz", PASSWORD_COMMANDS);
    }

    @Test
    public void firstStartShowsTheWelcomeFormAndStoresANewLockCode() throws Exception {
        startLock(true);
        assertEquals(" MAVI KALE ", Phone.screen().getTitle());
        String text = Phone.text();
        assertTrue(text, text.startsWith("Table Top TIF\nHosgeldiniz.\n"));
        assertTrue(text, text.contains("Satin almak icin lutfen DEVAM a tiklayin."));
        assertTrue(Phone.commands(), Phone.commands().contains("CIKIS|") && Phone.commands().contains("DEVAM|"));
        String code = Phone.record("rms_lockCode");
        // A fresh record store gets a seven-digit code and the NotConnect state before any
        // request.
        assertTrue(code, code.matches("[0-9]{7}"));
        assertEquals("NotConnect", Phone.record("rms_isUnlock"));
    }

    /** "914" and three digits d1 d2 d3 become d3, 9+d1, 1+d2, 4+d3 (each mod 10), d1, d2, digit sum. */
    @Test
    public void lockCodeIsTheShuffledIdWithADigitSumChecksum() throws Exception {
        startLock(false);
        // convertCode is private, so reflection reaches it. Tracing 914123 gives 3, 9+1=0, 1+2=3,
        // 4+3=7, 1 and 2, then 3+0+3+7+1+2=16 gives the last digit 6.
        Method convert = lock_gprs.class.getDeclaredMethod("convertCode", String.class);
        convert.setAccessible(true);
        assertEquals("3037126", convert.invoke(lock, "914123"));
        assertEquals("9893986", convert.invoke(lock, "914989"));
        String code = Phone.record("rms_lockCode");
        // The stored code keeps the same relations, indexed from 0: d[1] from d[4], d[2] from
        // d[5], d[3] from d[0], and d[6] as the sum of the first six mod 10.
        int[] d = new int[7];
        for (int i = 0; i < 7; i++) {
            d[i] = code.charAt(i) - '0';
        }
        assertEquals(code, (9 + d[4]) % 10, d[1]);
        assertEquals(code, (1 + d[5]) % 10, d[2]);
        assertEquals(code, (4 + d[0]) % 10, d[3]);
        assertEquals(code, (d[0] + d[1] + d[2] + d[3] + d[4] + d[5]) % 10, d[6]);
    }

    @Test
    public void devamWaitsForTheServerWhichRefusesWithThePasswordScreen() throws Exception {
        // The held request keeps the waiting form on screen long enough to check it.
        hold = new CountDownLatch(1);
        startLock(true);
        String code = Phone.record("rms_lockCode");
        Phone.command("DEVAM");
        assertTrue(Phone.text().contains("Lutfen bekleyin..."));
        Phone.waitFor(() -> asked.size() == 1);
        assertEquals("lockCode=" + code, asked.get(0));
        // Releasing the request lets the "false" reply through, which shows the password form and
        // stores Connect.
        hold.countDown();
        waitForForm("Sifreniz", PASSWORD_COMMANDS);
        assertEquals("Connect", Phone.record("rms_isUnlock"));
    }

    @Test
    public void noServerOrAnotherReplyShowsTheConnectionErrorAndTekrarDeneAsksAgain() throws Exception {
        startLock(false);
        Phone.command("DEVAM");
        // With no server, connect hands on an empty body, giving the error form, and the state
        // stays NotConnect.
        waitForForm("Baglanti Hatasi!", ERROR_COMMANDS);
        assertEquals("NotConnect", Phone.record("rms_isUnlock"));
        // A server now on the same port answers "busy", which also gives the error form, even
        // though the request arrived.
        reply = "busy";
        serve();
        Phone.command("Tekrar dene");
        Phone.waitFor(() -> asked.size() == 1);
        waitForForm("Baglanti Hatasi!", ERROR_COMMANDS);
        // Only "false" leads on, and two requests in all reached the server.
        reply = "false";
        Phone.command("Tekrar dene");
        waitForForm("Sifreniz", PASSWORD_COMMANDS);
        assertEquals(2, asked.size());
    }

    @Test
    public void wrongOrEmptyPasswordIsRefusedAndYeniSifreAlAsksAgain() throws Exception {
        reachPasswordScreen();
        // Devam with the password field still empty is refused.
        Phone.command("Devam");
        waitForForm("Hatali Sifre!", WRONG_PASSWORD_COMMANDS);
        // eight digits: every valid password is below 10^7
        ((TextField) ((Form) Phone.screen()).get(1)).setString("12345678");
        Phone.command("Tekrar dene");
        waitForForm("Hatali Sifre!", WRONG_PASSWORD_COMMANDS);
        // A refused password leaves the Connect state as it was.
        assertEquals("Connect", Phone.record("rms_isUnlock"));
        // "Yeni sifre al" asks the server again with the same query and, on "false", returns to
        // the password form.
        Phone.command("Yeni sifre al");
        waitForForm("Sifreniz", PASSWORD_COMMANDS);
        assertEquals(2, asked.size());
        assertEquals(asked.get(0), asked.get(1));
    }

    @Test
    public void restartInTheConnectStateGoesStraightToThePasswordScreen() throws Exception {
        reachPasswordScreen();
        String code = Phone.record("rms_lockCode");
        // Restart keeps the record stores, so the Connect state skips the welcome form, and the
        // code stays the same.
        Phone.restart();
        waitForForm("Sifreniz", PASSWORD_COMMANDS);
        assertEquals(code, Phone.record("rms_lockCode"));
        Phone.command("Yeni sifre al");
        Phone.waitFor(() -> asked.size() == 2);
        assertEquals("lockCode=" + code, asked.get(1));
    }

    @Test
    public void resetApplicationShowsTheWelcomeFormOnTheNextStart() throws Exception {
        reachPasswordScreen();
        // After resetApplication, a restart shows the welcome form and DEVAM again.
        lock.resetApplication();
        Phone.restart();
        assertTrue(Phone.text().contains("Hosgeldiniz."));
        assertTrue(Phone.commands().contains("DEVAM|"));
    }

    @Test
    public void cikisEndsTheMidlet() throws Exception {
        startLock(true);
        // CIKIS ends the MIDlet, and the emulator's launcher becomes current.
        Phone.command("CIKIS");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertNotEquals(lock, MIDletBridge.getCurrentMIDlet());
    }
}
