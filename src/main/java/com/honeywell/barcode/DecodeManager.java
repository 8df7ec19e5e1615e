package com.honeywell.barcode;

import android.content.Context;

import app.scanner.CornerPoints;
import app.scanner.ExtraSymbologyTable;
import app.scanner.ScanResult;
import app.scanner.SymbologyTable;

import util.DeviceInfo;
import logging.Logger;

/**
 * Shared wrapper around the native methods of the "jniload" library. Callers obtain the single
 * instance through getInstance and drop it with releaseInstance.
 */
public class DecodeManager {
    private static DecodeManager instance; // Singleton instance
    private Context context;
    private static String licenseKey = "";
    private boolean decodeEnabled = true;
    private int[] codabarLengths;
    /** Stands for the native library "jniload"; every native method below calls into it. */
    private NativeDecoder jniload;
    /**
     * If a step throws an Exception, it is logged and the half-built object is still returned. Any
     * steps after the throw do not run, so codabarLengths can stay null.
     */
    private DecodeManager(Context context) {
        try {
            this.context = context;
            // The library must be loaded before LoadDecoder or any other native method of this
            // class is called.
            jniload = new NativeDecoder();
            LoadDecoder(context, context.getFilesDir().getAbsolutePath());
            // Four zeros mean no Codabar length limit. checkCodabarLength keeps every Codabar
            // result while all entries are 0.
            codabarLengths = new int[]{0, 0, 0, 0};
            SetCodabarLengthProperty(codabarLengths);
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }

    private boolean started = false;
    private boolean initialized = false;
    private boolean continuousMode = false;
    private boolean freezeMode = false;
    private int lastResultCode = 0;
    private String resultText = "";

    /**
     * Checks one Codabar result against up to four allowed lengths. If at least one entry is above
     * zero and none equals decodeLength, the result at discardIndex is discarded and resultLength
     * drops by one. Otherwise resultLength comes back unchanged. Example: lengths {8, 12, 0, 0},
     * decodeLength 10, resultLength 3 gives 2.
     */
    private int checkCodabarLength(int resultLength, int discardIndex, int decodeLength) {
        // check for codabar lengths
        int ignore = 0;
        int invalid = 0;
        // Zero entries are still compared once any limit is set, so a decodeLength of 0 would
        // match them.
        if (codabarLengths[0] > 0 || codabarLengths[1] > 0 || codabarLengths[2] > 0 || codabarLengths[3] > 0) {
            for (int i = 0; i < codabarLengths.length; i++) {
                if (decodeLength != codabarLengths[i]) {
                    invalid = invalid + 1;
                } else {
                    // a matching length keeps the result
                    return resultLength;
                }
            }
        }
        if (invalid > 0) {
            ignore = ignore + 1;
        }
        if (ignore > 0) {
            resultLength--;
            DiscardResult(discardIndex);
        }
        return resultLength;
    }

    /**
     * Returns a copy of the given bytes with a trailing zero byte.
     */
    private byte[] appendNullByte(byte[] bytes) {
        // The result is always one byte longer than the input, so an empty input yields a single
        // zero byte.
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        terminated[bytes.length] = 0;
        return terminated;
    }

    public int[] GetBounds(int i) { return jniload.GetBounds(i); }

    public int[] GetCodabarLengthProperty() { return jniload.GetCodabarLengthProperty(); }

    public double GetDecodeTime(int i) { return jniload.GetDecodeTime(i); }

    private int LoadDecoder(Context context, String resURL) { return jniload.LoadDecoder(context, resURL); }

    public int GetDiscardValue(int index) { return jniload.GetDiscardValue(index); }

    /**
     * This method releases an instance of the Decoder class.
     */
    public static void releaseInstance() {
        try {
            DecodeManager decodeManager = instance;
            if (decodeManager != null) {
                // DestroyDecoder runs before ReleaseDecoder. instance is cleared only after both
                // return, so if either throws, instance stays set.
                decodeManager.DestroyDecoder();
                instance.ReleaseDecoder();
                instance = null;
            }
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void DestroyDecoder() { jniload.DestroyDecoder(); }


    private int ReleaseDecoder() { return jniload.ReleaseDecoder(); }

    /**
     * A symId of 0 selects the extended table, keyed by extendedSymId.
     */
    private String symbologyName(long symId, long extendedSymId) {
        //If symbology ID is valid
        if (symId != 0) {
            return SymbologyTable.getSymbologyName(symId);
        }
        //Symbology ID with extended properties
        return ExtraSymbologyTable.getSymbologyName(extendedSymId);
    }

    /**
     * Returns the shared DecodeManager instance, creating it on first use.
     * @return DecodeManager instance
     */
    public static DecodeManager getInstance(Context context) {
        // Only the context from the first call is kept. Later calls return the existing instance
        // whatever they pass.
        if ( null == instance ) {
            instance = new DecodeManager(context);
        }
        return instance;
    }


    /**
     * Returns 1 only when CreateDecoder returned 1 and the default properties were applied. Any
     * other return code or an exception gives 0.
     */
    private int initDecoder() {
        try {
            int iRet = CreateDecoder(0, 0);
            if (iRet != 1) {
                Logger.logMessage("Decoder has already been loaded created");
            } else {
                applyDefaultProperties();
                initialized = true;
                return 1;
            }
            return 0;
        }
        catch (Exception e) {
            Logger.logMessage(e.getMessage());
            return 0;
        }
    }

    /**
     * Creates the native decoder.
     * @return 1 when the decoder was created
     */
    private int CreateDecoder(int flags, int reserved) { return jniload.CreateDecoder(flags, reserved); }

    /**
     * This method decodes a single image.
     * @param imageData Byte array containing raw image data
     * @param width Width of image in pixels
     * @param height Height of image in pixels
     * @param colorFormat Format of the image data
     * @return Number of symbols decoded
     */
    private int DecodeImage(byte[] imageData, int width, int height, int colorFormat) { return jniload.DecodeImage(imageData, width, height, colorFormat); }

    /**
     * Decodes one image and returns the results that were not discarded.
     */
    public ScanResult[] decode(byte[] imageData, int width, int height, int colorFormat) {
        Logger.logEntry();
        ScanResult[] results = new ScanResult[0];
        try {
            if (isDecodeEnabled()) {
                int decodedCount = DecodeImage(imageData, width, height, colorFormat);
                int resultCount = decodedCount;
                for (int index = 0; index < decodedCount; index++) {
                    long[] symIds = GetSymIds(index);
                    int length = GetLength(index);
                    if (symbologyName(symIds[0], symIds[1]).equalsIgnoreCase("CODABAR")) {
                        // The allowed lengths are read again from native code for every Codabar
                        // result, so newer settings are used.
                        codabarLengths = GetCodabarLengthProperty();
                        if (GetProperty(436334596) == 1) {
                            // When property 436334596 reads 1, the compared length is two less
                            // than GetLength. For example, 12 is checked as 10.
                            length -= 2;
                        }
                        resultCount = checkCodabarLength(resultCount, index, length);
                    }
                }
                if (resultCount > 0) {
                    results = new ScanResult[resultCount];
                    int resultIndex = 0;
                    for (int index = 0; index < decodedCount; index++) {
                        // Indices discarded in the first pass are skipped. resultIndex counts only
                        // the kept ones.
                        if (GetDiscardValue(index) != 1) {
                            byte[] data = GetResultByteData(index);
                            int length = GetLength(index);
                            double decodeTime = GetDecodeTime(index);
                            CornerPoints bounds = new CornerPoints(GetBounds(index), width, height);
                            long[] symIds = GetSymIds(index);
                            String symbology = symbologyName(symIds[0], symIds[1]);
                            results[resultIndex] = new ScanResult(data, length, symbology, decodeTime, bounds, symIds);
                            resultIndex++;
                        }
                    }
                    return results;
                }
            }
            return results;
        }
        catch (Exception e) {
            Logger.logException(e);
            return results;
        }
    }

    /**
     * Activates the decoder with the given key and no additional data.
     *
     * @param enableKey String containing the enablement key
     * @return Activation result code, or 0 on failure
     */
    public int activate(String enableKey) {
        Logger.logEntry();
       return  activateWithData(enableKey,"");
    }

    /**
     * Sends the activation request to the native decoder and then creates the decoder.
     *
     * @param enableKey Contains the enablement key
     * @return Activation result code, or 0 on failure
     */
    public int activateWithData(String enableKey, String additionalData) {
        Logger.logEntry();

        try {
            // All three byte arrays get a trailing zero byte. getBytes uses the platform default
            // charset.
            byte[] addData = appendNullByte(additionalData.getBytes());

            byte[] CustomerKey = appendNullByte(licenseKey.getBytes());

            byte[] activationKey = appendNullByte(enableKey.getBytes());

            Context context = this.context;
            byte[] deviceID = DeviceInfo.getDeviceId(context);
            lastResultCode = RemoteActivation(context, activationKey, addData, deviceID, CustomerKey);
            // initDecoder runs whatever activation returned. The method returns 0 only when
            // activation returned 1 but decoder creation failed. Otherwise it returns the
            // activation code.
            if (initDecoder() == 1 || lastResultCode != 1) {
                return lastResultCode;
            }
        }
        catch(Exception e){
            Logger.logException(e);
        }
        return 0;
    }

    private int RemoteActivation(Context context, byte[] activationKey, byte[] additionalData, byte[] deviceID, byte[] CustomerKey) { return jniload.RemoteActivation(context, activationKey, additionalData, deviceID, CustomerKey); }

    /**
     * Default properties used internally
     * These can be changed after creation.
     */

    private void applyDefaultProperties() {
        int dist = 10;
        // Caps decodes per image at 10, which bounds decodedCount in decode.
        SetMaxResults(dist);
        SetProperty(436219908, 0);
        SetProperty(436342786, 6);
        byte[] utf8Bytes = new byte[] { 1, 3, 8, 15, 2, 20, 0 };
        SetStringProperty(-1711091710,utf8Bytes);
        SetProperty(453169155, 1);
        SetProperty(436211729, 0);
        SetProperty(436211730, 0);
        SetProperty(436334594, 3);
    }


    public void SetBoundCorrection(int resultNumber) { jniload.SetBoundCorrection(resultNumber); }

    public void setContinuousMode(boolean blnEnable) {
        this.continuousMode = blnEnable;
    }

    public boolean isContinuousMode() {
        return this.continuousMode;
    }

    public void setFreezeMode(boolean blnEnable) {
        this.freezeMode = blnEnable;
    }

    public boolean isFreezeMode() {
        return this.freezeMode;
    }

    public boolean isDecodeEnabled() {
        return this.decodeEnabled;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    private void DiscardResult(int index) { jniload.DiscardResult(index); }

    /**
     * This method gets the byte array of the result data
     *
     * @param index the index of the result for which byte data needs to be retrieved
     */
    public byte[] GetResultByteData(int index) { return jniload.GetResultByteData(index); }

    /**
     * This method gets the length of the result by index
     *
     * @param index the index of the result for which length needs to be retrieved
     */
    public int GetLength(int index) { return jniload.GetLength(index); }

    /**
     * This method sets maximum number of decodes that can be present in an image as a result of a single call.
     *
     * @param dist Maximum number of decodes
     */
    public void SetMaxResults(int dist) { jniload.SetMaxResults(dist); }

    public long[] GetSymIds(int index) { return jniload.GetSymIds(index); }

    /**
     * This method sets the desired integer value for a decoder property.
     *
     * @param parameter Specifies the property to set
     * @param value Value to set the parameter to
     */
    public int SetProperty(int parameter, int value) { return jniload.SetProperty(parameter, value); }

    /**
     * This method sets a byte string parameter for the decoder.
     *
     * @param parameter Specifies the property to set
     * @param value Value to set the parameter to
     */
    public int SetStringProperty(int parameter, byte[] value) { return jniload.SetStringProperty(parameter, value); }
    public int GetProperty(int property) { return jniload.GetProperty(property); }

    private void SetCodabarLengthProperty(int[] arrInt) { jniload.SetCodabarLengthProperty(arrInt); }

}
