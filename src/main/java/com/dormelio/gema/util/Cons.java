/*
 * Holds shared static string constants: the API base address, a preference name, a notification
 * key and a project identifier.
 */
package com.dormelio.gema.util;

public class Cons {
    public static final String  API_URL     = "https://portal.example/gema/api";
    public static final String  PRIVATE_PREF  = "gema_pref";
    public static final String  NOTIF = "notif";
    public static final String  PROJECT_ID = "YOUR_PROJECT_ID";
}
