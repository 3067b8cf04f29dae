/*
 * Stand-in for the platform's current language.
 */
package kd.bos.lang;

public class Lang {
    private static final Lang DEFAULT = new Lang();

    public static Lang get() {
        return DEFAULT;
    }

    public String getLangTag() {
        return "en";
    }
}
