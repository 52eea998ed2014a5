/*
 * Looks up resources from the classpath root; returns null when absent.
 */
package com.galtavik.turtle.resource;

import java.net.URL;

public class ResourceLoader {

    public static URL getResource(String name) {
        return ResourceLoader.class.getResource("/" + name);
    }
}
