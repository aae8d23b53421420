// Stand-in for the EZVIZ client's settings: only the logging switch the app sets.
package com.videogo.constant;

public class Config {

    public static boolean LOGGING = false;
}
