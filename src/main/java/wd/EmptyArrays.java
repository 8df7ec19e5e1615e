/*
 * Holds one shared zero-length Binding array for empty results.
 */
package wd;

import app.schema.Binding;

public abstract class EmptyArrays {
   public static final Binding[] EMPTY = new Binding[0];
}
