package com.cyrerix.cyrerix_personal;

public class AppConfig {

    /**
     * MainActivity.insertText takes this as allowCapitalize: on, the first letter of a sentence
     * is a capital.
     */
    public static boolean debugMode = true;

    public static boolean fullScreen = false;
}
