/*
 * Returns a log4j logger for a class after naming the configuration resource.
 */
package com.galtavik.turtle.log;

import org.apache.log4j.Logger;

public class LogUtil {

    public static Logger getLogger(Class clas) {
        System.setProperty("log4j.configuration", "log4j.properties");
        return Logger.getLogger(clas);
    }
}
