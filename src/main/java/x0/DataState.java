/*
 * Abstract base that only stores the version passed to its constructor, in a final field visible
 * within the package.
 */
package x0;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A store's state with the version it carries. DataStore's own State can't be extended from Java
 * (its constructor for subclasses is synthetic), so the states here extend this one; the marker
 * argument carries nothing and callers pass null.
 */
public abstract class DataState {
   final int version;

   protected DataState(int version, DefaultConstructorMarker marker) {
      this.version = version;
   }
}
