/*
 * Checks sending the score table over HTTP from the help screen. The JVM's HTTP proxy properties
 * send the game's request to a local port, where either a stub server prints each entry it
 * receives or nothing listens. freePort gets an unused port by binding port 0 and closing the
 * socket again.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/** The table sent to the score server from the screen of menu entry 2. */
public class SubmitScoreTest extends Phone {
    Process server;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The help screen of menu entry 2, the game's requests sent through a proxy at the port. */
    void submitThrough(int port) throws Exception {
        // The proxy properties send the emulator's HTTP connections to the local port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        startToMenu();
        set("MainCanvas", "playerNames", new String[] { "ann", "bob", "cy", "dee" });
        set("MainCanvas", "scores", new int[] { 90, 70, 40, 20 });
        keys(DOWN, FIVE);
        assertEquals(9, i("MainCanvas", "state"));
        key(LEFT_SOFT);
        until("the alert", () -> current() instanceof Alert);
    }

    @After
    public void stopServer() {
        // Destroys the stub server's process so that it does not outlive the test.
        if (server != null)
            server.destroy();
    }

    @Test
    public void theLeftSoftKeySendsTheFourEntriesAndSaysSo() throws Exception {
        int port = freePort();
        // The stub runs as its own Java process started from its source file. Waiting for its
        // first printed line means it is listening before the game sends.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port)
                .redirectErrorStream(true).start();
        BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
        assertTrue(printed.readLine().contains("listening"));
        submitThrough(port);
        assertEquals("Score sent successfully...", ((Alert) current()).getString());
        // Each entry arrives as one line joining Flyber, the player, the score, motorola and EN
        // with semicolons.
        for (String entry : new String[] { "ann;90", "bob;70", "cy;40", "dee;20" })
            assertEquals("Flyber;" + entry + ";motorola;EN", printed.readLine());
        until("the help screen under the alert", () -> i("MainCanvas", "state") == 9);
    }

    @Test
    public void withNoServerTheFailureAlertShowsAndTheScreenComesBack() throws Exception {
        // A free port with no server bound refuses the connection, so the failure alert shows and
        // the help screen comes back.
        submitThrough(freePort());
        assertEquals("Score send failed!", ((Alert) current()).getString());
        until("the screen", () -> current().getClass().getName().equals("MainCanvas"));
        assertEquals(9, i("MainCanvas", "state"));
    }
}
