/*
 * Starts one viewer through ViewerFixture for the whole class, checks the state it comes up in,
 * and then drives its wake-up listener over a real local socket. The first test checks which
 * controls are enabled, that paired fields refer to the same objects, and that the service proxies
 * answer from the fixture's server. The second runs an accept loop that hands each connection to a
 * new SpecialDeliveryWebServer. It checks that an unknown path gets 404 and leaves the viewer
 * stopped, while the wake-up path gets 200 and sets mIsRunning within five seconds.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The viewer started as main starts it, against the stand-in, and its wake-up listener. */
public class ViewerStartTest {
    static ViewerFixture viewer;
    static SpecialDeliveryApplication app;
    static SpecialDeliveryLiteJApplet applet;

    @BeforeClass
    public static void startViewer() throws Exception {
        viewer = new ViewerFixture();
        app = viewer.app;
        applet = viewer.applet;
    }

    @AfterClass
    public static void stopViewer() throws Exception {
        viewer.stop();
    }

    @Test
    public void showsItsControlsWithProxiesAtTheStandIn() throws Exception {
        ResourceBundle texts = ResourceBundle.getBundle("SpecialDeliveryBundle");
        assertTrue(applet.isShowing());
        assertTrue(button(applet, texts.getString("applet.open.button")).isEnabled());
        assertFalse(button(applet, texts.getString("applet.respond.button")).isEnabled());
        assertTrue(applet.bodyTextArea.isShowing() && applet.bodyTextArea.isEditable());
        // The m-prefixed fields refer to the same objects as their plain-named counterparts.
        assertSame(applet.decryptButton, applet.mDecryptButton);
        assertSame(applet.logger, applet.mLogger);
        assertTrue(applet.mIsRunning);

        Vector names = new Vector();
        names.add("nobody@localhost");
        // An address with no account reports false, which shows the proxy reaches the server and
        // gets an answer.
        assertFalse(applet.globalKeyService.accountsExist(names)[0]);
        applet.mailService.synchronizeTime(false);
        assertTrue(applet.mailService.currentServerTime() > 0);
    }

    private static int get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int status = c.getResponseCode();
        // Every reply, the 404 included, must be served as text/html.
        assertEquals("text/html", c.getContentType());
        return status;
    }

    @Test
    public void wakeUpAnswersAndStartsTheViewer() throws Exception {
        // Port 0 picks a free port; backlog 10; bound to loopback only.
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // Static hook through which each server thread reaches this viewer.
        SpecialDeliveryWebServer.setViewerApp(app);
        // The loop only ends when closing the socket in the finally block makes accept throw.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    new SpecialDeliveryWebServer(socket.accept()).start();
                }
            } catch (Exception closed) {
            }
        });
        accept.start();
        try {
            // Cleared first, so the true seen later can only come from the wake-up request.
            applet.mIsRunning = false;
            assertEquals(404, get(socket.getLocalPort(), "/index.html"));
            Thread.sleep(500);
            // Still false after 500 ms, so the unknown path did not start the viewer.
            assertFalse(applet.mIsRunning);

            assertEquals(200, get(socket.getLocalPort(), "/tickleSpecialDeliveryViewer"));
            // start() runs on the event thread after the window is raised, and restarts the poller.
            long until = System.currentTimeMillis() + 5000;
            while (!applet.mIsRunning && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            assertTrue(applet.mIsRunning);
        } finally {
            socket.close();
        }
    }
}
