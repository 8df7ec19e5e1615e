/*
 * Enumerates four data insertion modes, one of them NotSupport.
 */
package x2;

public enum DataInsertMode {
	Disable,
	SuffixData,
	PreffixData,
	NotSupport
}
