// Stand-in for the maker's framework logging: log4j, configured once from conf/log4j.properties.
package com.cyrarex.framework.common;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogUtil {

    static {
        PropertyConfigurator.configure("conf/log4j.properties");
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
