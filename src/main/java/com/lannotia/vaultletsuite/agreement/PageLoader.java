/*
 * Fetches a URL's text on its own thread and writes it into the owning dialog's page pane, or
 * writes a localized failure message if anything throws.
 */
package com.lannotia.vaultletsuite.agreement;

import com.lannotia.io.IoUtils;
import com.lannotia.net.UrlFetcher;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

class PageLoader extends Thread {
    final AgreementDialog owner;
    String url;
    
    public PageLoader (AgreementDialog owner, String url) {
        super();
        
        this.owner = owner;
        this.url = url;
    }
    
    public void run() {
        try {
            // A malformed URL also throws here and takes the failure path.
            String page = new UrlFetcher().fetchText(new URL(url)).toString();
            owner.pageView.setText(page);
        }
        catch (Exception x) {
            // In verbose mode the pattern is filled with the URL and the full stack trace;
            // otherwise a fixed short message is shown.
            if (owner.verbose) {
                Object[] msgArgs = new Object[]{
                    url,
                    IoUtils.stackTraceToString(x)
                };
                owner.pageView.setText(MessageFormat.format(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("html.pane.status.failure.verbose"), msgArgs));
            } 
            else {
                owner.pageView.setText(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("html.pane.status.failure.terse"));
            }
            if (owner.verbose) {
                System.out.println("Unable to load page: " + x.getMessage());
            }
            // The stack trace goes to standard error whatever the verbose setting.
            x.printStackTrace();
        }
    }
}
