// Stand-in for the maker's framework settings: conf/config.properties, read once, as <name>.<key>.
package com.cyrarex.framework.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    private static final Properties params = new Properties();

    static {
        try (InputStream in = new FileInputStream("conf/config.properties")) {
            params.load(in);
        } catch (IOException ex) {
            System.err.println("Config: " + ex);
        }
    }

    public static String getParam(String name, String key) {
        return params.getProperty(name + "." + key);
    }
}
