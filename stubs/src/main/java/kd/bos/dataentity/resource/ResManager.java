/*
 * Stand-in for the platform's multi-language texts: returns the given text.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resKey, String projectKey, Object... args) {
        return text;
    }
}
