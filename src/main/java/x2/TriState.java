/*
 * A boolean-like flag with a third value, NotSupport.
 */
package x2;

public enum TriState {
	FALSE,
	TRUE,
	NotSupport
}
