/*
 * Turns a scanner's information reply into named fields. onResponse parses the reply bytes with
 * ResponseParser and acts only when the parser's status equals 6. In that case parseInfo splits
 * the text into key/value rows, and selected keys are copied into static fields. Because the
 * fields are static, every DeviceInfo object sees the values from the most recent successful
 * reply.
 */
package reader.bluetooth;

import android.util.Log;

import datapacket.MenuResponsePacket;
import datapacket.ParseResult;
import datapacket.ResponseParser;

import java.util.HashMap;

/** DeviceInfo class to get device info:
 * this() class hold device info parsed from datapacket.
 */
public final class DeviceInfo{

    /**
     * These fields stay null until a reply succeeds. A later success overwrites them, and a key
     * missing from that reply sets its field to null, except appDate.
     */
    public static String scannerName;
    public static String scannerModel;
    public static String serialNumber;
    public static String appVersion;
    public static String appDate;
    public static String appTime;
    public static String bootVersion;
    public static String bspVersion;

    private static DebugLog logger = DebugLog.getInstance();
    static {
        // Rewrites the shared DebugLog level to INFO whenever this class initialises.
        DebugLog.enableAtLevel(DebugLog.DEBUG_LEVEL_INFO);
    }


    private  String tag="DeviceInfo";

    /**
     * Returns a map from row key to value. A row of one part maps its key to "", a row of two
     * parts maps key to value, and rows with more parts are logged and skipped.
     */
    private HashMap parseInfo(String infoText){
        logger.log("Parsing Scanner info", DebugLog.DEBUG_LEVEL_INFO);
        String rowBreak = new String(new byte[]{0x0d, 0x0a});
        HashMap scannerInfo = new HashMap<>();
        // Rows are split on CR LF. String.split drops trailing empty rows.
        String[] rows = infoText.split(rowBreak);
        if(rows.length>0) {
            for (int i = 0; i < rows.length; i++) {
                // For example, "hw-sn: 12345" gives key "hw-sn" and value "12345", while "a: b: c"
                // has three parts and is rejected.
                String[] row = rows[i].split(": ");
                if(row.length>0 && row.length<=2) {
                    String v = row.length == 2 ? row[1] : "";
                    scannerInfo.put(row[0], v);
                }else{
                    logger.log("fill scanner info fail " + rows[i], DebugLog.DEBUG_LEVEL_INFO);
                    Log.e(tag, "fill scanner info fail " + rows[i]);

                }
            }
        }
        return  scannerInfo;
    }

    public void onResponse(MenuResponsePacket menuResponse) {
        // The bytes are turned into text with the platform default charset before parsing.
        ParseResult result = new ResponseParser().parse(new String(menuResponse.getData()), "P_INFO", true);
        // The status is read from the ParseResult class, not from result, so it reflects whatever
        // the parser stored statically.
        if (ParseResult.status == 6){
            HashMap info = parseInfo(result.text);
            // The name and the model fall back to the boot-prefixed keys when the app-prefixed
            // ones are missing.
            scannerName    = ((String)info.get("app-p_name"));
            if(scannerName == null){
                scannerName =  (String)info.get("boot-p_name");
            }
            scannerModel   = (String)info.get("app-m_name");
            if(scannerModel == null){
                scannerModel =  (String)info.get("boot-m_name");
            }

            serialNumber   = (String)info.get("hw-sn");
            appVersion     = (String)info.get("app-sw-rev");
            appDate        =   (String)info.get("app date");
            // appDate becomes "" rather than null when its key is missing.
            if(appDate== null){
                appDate ="";
            }
            appTime        =   (String)info.get("app-time");
            bootVersion    = (String)info.get("boot-sw-rev");
            bspVersion     = (String)info.get("bsp-revision");
            logger.log(
                    "Scanner Details: Scanner Name: "+ (String)info.get("app-p_name") +"\n" +
                            (String)info.get("boot-p_name") +"\n"+  " Serial Number: " + (String)info.get("hw-sn")
                    +"\n App Version: " +  (String)info.get("app-sw-rev")+"\n App Data\n"+
                            " Boot Version: " +   (String)info.get("boot-sw-rev")  +"\n BSP version: "+   (String)info.get("bsp-revision")
                    + "\n" +                   (String)info.get("app date") +"\n"      +(String)info.get("app-sw-rev") , DebugLog.DEBUG_LEVEL_INFO);
            return;

        } else{
            logger.log("Get Scanner info fail " + ParseResult.status, DebugLog.DEBUG_LEVEL_INFO);
            Log.w(tag, "Get scanner info fail " + ParseResult.status);
        }
    }

}
