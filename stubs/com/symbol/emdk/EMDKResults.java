// Stand-in for Zebra's EMDK (not served): the outcome of EMDKManager.getEMDKManager.
package com.symbol.emdk;

public class EMDKResults {

	public enum STATUS_CODE {
		SUCCESS,
		FAILURE
	}

	public final STATUS_CODE statusCode;
	private final String extendedStatusMessage;

	public EMDKResults(STATUS_CODE statusCode, String extendedStatusMessage) {
		this.statusCode = statusCode;
		this.extendedStatusMessage = extendedStatusMessage;
	}

	public String getExtendedStatusMessage() {
		return extendedStatusMessage;
	}
}
