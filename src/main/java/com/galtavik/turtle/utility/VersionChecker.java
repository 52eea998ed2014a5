package com.galtavik.turtle.utility;

import com.galtavik.turtle.log.LogUtil;

import javax.swing.JFrame;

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
    }

}
