/*
 * Maps numeric symbology codes to display names by exact comparison, and publishes a fixed array
 * of format IDs. getSymbologyName tests the values in order and returns "Undefined" for any code
 * that is not listed.
 */
package app.scanner;

/**
 * An utility table of scan code symbology names.
 */
abstract public class SymbologyTable {
    /**
     *	Array of the format IDs
     */
    public final static int[] FORMAT_IDS =
    {
        436273169, 436273156, 436273157, 436277249, 436277250, 436277251, 436277254,
        436277255, 436281345, 436281347, 436281348, 436285441, 436285443, 436285444, 436285447, 436289537,
        436293633, 436289541, 436297729, 436232193, 436305921, 436310017, 436314113, 436318209, 436322305,
        436326401, 436330497, 436334593, 436338689, 436342785, 436346881, 436346882, 436346883, 436350977,
        436355073, 436359169, 436363265, 436363268, 436367361, 436371457, 436375553, 1073808386, 436379649,
        436400129, 436383745, 436387841, 437256193, 436391937, 437649409, 437653505
    };

    /**
     * Returns a descriptive string for the given symbology.
     * @param symbology symbology a descriptive string for.
     * @return descriptive string
     */
    public static String getSymbologyName(long symbology) {
        // Each test is exact equality, not a bit test, so a value with several bits set matches
        // only if that exact value is listed: 32 gives Code 39, but 33 gives Codablock A. Every
        // call returns a new String object, so callers must compare results with equals, not ==.
        if ( symbology == 8 ) {return new String("Australia Post"); }
        if ( symbology == 524288 ) {return new String("Aztec Code"); }
        if ( symbology == 64 ) {return new String("Codabar"); }
        if ( symbology == 33 ) { return new String("Codablock A");}
        if ( symbology == 17 ) {return new String("Codablock F"); }
        if ( symbology == 268435456 ) {return new String("Code 11"); }
        if ( symbology == 16 ) { return new String("Code 128");}
        if ( symbology == 32 ) {return new String("Code 39"); }
        if ( symbology == 262144 ) {return new String("Code 93"); }
        if ( symbology == 256 ) {return new String("Data Matrix"); }
        if ( symbology == 512 ) {return new String("Interleaved 2 of 5"); }
        if ( symbology == 131072 ) {return new String("Japan Post"); }
        // This value differs by one from the Royal Mail entry below, and exact matching keeps the
        // two apart.
        if ( symbology == 2097153 ) {return new String("KIX Code"); }
        if ( symbology == 2048 ) { return new String("MaxiCode");}
        if ( symbology == 8388608 ) {return new String("MSI Plessey"); }
        if ( symbology == 4096 ) { return new String("PDF417");}
        if ( symbology == 67108864 ) {return new String("Pharmacode"); }
        if ( symbology == 128 ) {return new String("Planet"); }
        if ( symbology == 8192 ) { return new String("Postnet");}
        if ( symbology == 16384 ) {return new String("QR code"); }
        if ( symbology == 2097152 ) {return new String("Royal Mail 4 State Customer Code(British Post)"); }
        // Two distinct codes, 32768 and 32776, both give RSS-14.
        if ( symbology == 32768 || symbology == 32776) { return new String("RSS-14"); }
        if ( symbology == 32784 ) {return new String("RSS-14 Stacked"); }
        if ( symbology == 32769 ) { return new String("RSS Expanded");}
        if ( symbology == 32770 ) {return new String("RSS Expanded Stacked"); }
        if ( symbology ==32772) { return new String("RSS Limited");}
        // 4194304 and 4194305 name the two Straight 2 of 5 variants; only the exact value selects
        // one of them.
        if ( symbology == 4194304) {return new String("Straight 2 of 5(with two bar start/stop codes)"); }
        if ( symbology == 4194305) {return new String("Straight 2 of 5(with three bar start/stop codes)"); }
        if ( symbology == 4 ) {return new String("UPC/EAN/JAN"); }
        // The int literal is widened to long, so only the negative value matches; a long
        // 2147483648 is not equal to it and returns Undefined.
        if ( symbology == -2147483648 ) {return new String("UPU"); }
        // Reached for any value not listed above, including 0.
        return new String( "Undefined");
    }
}
