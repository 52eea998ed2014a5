/*
 * Compares the bundled version with one published at a URL and tells the user when they differ.
 * run reads version.properties from the classpath and takes the remote address from the
 * version.url system property, falling back to that file. It then loads properties from the
 * address and shows a dialog over the parent frame when the versions are unequal. I/O failures are
 * only logged.
 */
package com.galtavik.turtle.utility;

import com.galtavik.turtle.log.LogUtil;
import com.galtavik.turtle.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class VersionChecker implements Runnable {

    private JFrame parent;
    private Logger logger;

    public VersionChecker(JFrame parent) {
        this.parent = parent;
        this.logger = LogUtil.getLogger(VersionChecker.class);
    }

    @Override
    public void run() {
        try {
            Properties own = load(ResourceLoader.getResource("version.properties"));
            String address = System.getProperty("version.url", own.getProperty("version.url"));
            String latestVersion = load(new URL(address)).getProperty("version");
            // Any inequality shows the dialog, an older remote version included.
            if (!own.getProperty("version").equals(latestVersion)) {
                JOptionPane.showMessageDialog(parent, "Version " + latestVersion
                        + " is available.", "New version", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }
    }

    private static Properties load(URL url) throws IOException {
        Properties properties = new Properties();
        try (InputStream inputStream = url.openStream()) {
            properties.load(inputStream);
        }
        return properties;
    }

}
