/*
 * Runnable that shows the web server's static viewerApp window, brings it to the front and focuses
 * it, waits 250 ms, then calls tickle on that window.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class TickleTask implements Runnable {
    final SpecialDeliveryWebServer server;
    TickleTask(SpecialDeliveryWebServer webServer) {
        server = webServer;
    }
    public void run() {
        SpecialDeliveryWebServer.viewerApp.setVisible(true);
        SpecialDeliveryWebServer.viewerApp.toFront();
        SpecialDeliveryWebServer.viewerApp.requestFocus();
        try {Thread.sleep(250);} catch (InterruptedException e) {}
        SpecialDeliveryWebServer.viewerApp.tickle();
    }
}
