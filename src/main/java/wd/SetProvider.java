/*
 * Declares a source that hands out its items as a raw Set.
 */
package wd;

import java.util.Set;

public interface SetProvider {
   Set getItems();
}
