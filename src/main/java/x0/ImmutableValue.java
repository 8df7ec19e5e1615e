/*
 * Holds a stored value together with the hash it had when stored, so that later changes to it can
 * be detected.
 */
package x0;

public final class ImmutableValue extends DataState {
   private final Object value;
   private final int valueHash;

   public ImmutableValue(Object value, int valueHash, int version) {
      super(version, null);
      this.value = value;
      this.valueHash = valueHash;
   }

   /**
    * Recomputes the hash, using 0 for null, and compares it with the stored one; if a list stored
    * with hash 17 is later appended to, the hash differs and an exception is thrown.
    */
   public final void verifyImmutable() {
      Object current = this.value;
      int hash;
      if (current != null) {
         hash = current.hashCode();
      } else {
         hash = 0;
      }

      if (hash != this.valueHash) {
         throw new IllegalStateException("Data in DataStore was mutated but DataStore is only compatible with Immutable types.");
      }
   }

   public final Object getValue() {
      return this.value;
   }
}
