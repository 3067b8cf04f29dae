/*
 * Stand-in for the platform's custom system-parameter query.
 */
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeySet = new HashSet<>();

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
