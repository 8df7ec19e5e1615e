// Stand-in for CipherLab's Barcode Base API (no Maven artifact): the output settings that
// CipherLabBarcodeReader reads and writes back.
package config;

import x2.DataInsertMode;
import x2.InputChannel;
import x2.KeyCode;
import x2.TriState;

public class ScannerSettings {
	public InputChannel inputChannel;
	public DataInsertMode dataInsertMode;
	public KeyCode keyCode;
	public TriState primaryFlag;
	public TriState secondaryFlag;
}
