/*
 * Singleton state with version -1; its private constructor leaves INSTANCE as the only instance.
 */
package x0;

public final class UnsetState extends DataState {
   public static final UnsetState INSTANCE = new UnsetState();

   private UnsetState() {
      super(-1, null);
   }
}
