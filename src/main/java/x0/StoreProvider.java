/*
 * Supplies an EditableStore instance.
 */
package x0;

public interface StoreProvider {
   EditableStore getStore();
}
