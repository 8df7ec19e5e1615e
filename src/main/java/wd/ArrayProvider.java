/*
 * A Binding that exposes primary and secondary Binding arrays.
 */
package wd;

import app.schema.Binding;

public interface ArrayProvider extends Binding {
   Binding[] getPrimary();

   Binding[] getSecondary();

   public abstract static class ArrayProviderDefaults {
      /**
       * Ignores the provider and returns the one shared empty array.
       */
      public static Binding[] emptyArray(ArrayProvider provider) {
         return EmptyArrays.EMPTY;
      }
   }
}
