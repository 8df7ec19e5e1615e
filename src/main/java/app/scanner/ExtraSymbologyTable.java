package app.scanner;

/**
 * An utility table of scan code symbology names.
 */
public abstract class ExtraSymbologyTable {
    /**
     * Returns a descriptive string for the given symbology.
     * @param symbology symbology a descriptive string for.
     * @return descriptive string
     */
    public static String getSymbologyName(long symbology) {
        // Each name matches one exact single-bit value. A combined mask, or an unlisted bit such
        // as 32, returns "Undefined". Every call returns a new String, so compare results with
        // equals, not ==.
        if ( symbology == 1 ) {return new String("Matrix 2 of 5"); }
        if ( symbology == 2 ) {return new String("Telepen"); }
        if ( symbology == 4 ) { return new String("NEC 2 of 5");}
        if ( symbology == 8 ) {return new String("Trioptic"); }
        if ( symbology == 16 ) {return new String("OCR"); }
        if ( symbology == 64 ) {return new String("Hong Kong 2 of 5"); }
        if ( symbology == 4096 ) {return new String("Infomail"); }
        if ( symbology == 16384 ) {return new String("Korea Post"); }
        if ( symbology == 32768 ) {return new String("Han Xin Code"); }
        if ( symbology == 65536 ) {return new String("Canadian Post"); }
        if ( symbology == 4194304 ) {return new String("Grid Matrix"); }
        if ( symbology == 8388608 ) {return new String("DotCode"); }
        return new String( "Undefined");
    }
}
