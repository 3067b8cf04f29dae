/*
 * Stand-in for the platform's reference cache switch; the stand-in has no such cache.
 */
package kd.bos.orm.datamanager;

public final class CachedLoadReferenceObjectManager {
    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) {
        // no reference cache in the stand-in
    }
}
