// Stand-in for Zebra's EMDK (not served): the type of the features EMDKManager.getInstance returns.
package com.symbol.emdk;

public interface EMDKBase {
}
