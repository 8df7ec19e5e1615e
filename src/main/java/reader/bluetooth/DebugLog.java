/*
 * Writes library messages to the Android log under one fixed tag, filtered by an on/off switch and
 * a minimum level. Both are static, so enable or enableAtLevel called from any class changes
 * filtering for every user of the shared instance from getInstance.
 */
package reader.bluetooth;

import android.util.Log;

public class DebugLog {

    static DebugLog instance;
    static boolean enabled;
    public static final int DEBUG_LEVEL_DEBUG = 1;
    public static final int DEBUG_LEVEL_INFO = 2;
    public static final int DEBUG_LEVEL_WARN = 3;
    public static final int DEBUG_LEVEL_ERROR = 4;

    /**
     * Minimum level shared by all callers. Messages below it are dropped.
     */
    private static int level;
    private String outPrefix = "> ";
    private String inPrefix = "< ";
    private StringBuffer buffer = new StringBuffer();

    DebugLog(){
    }

    public static void enable(){
        enabled=true;
        level = DEBUG_LEVEL_INFO;
    }

    public static void enableAtLevel(int lev){
        enabled=true;
        level = lev;
    }

    /**
     * Created lazily on first call and then reused.
     */
    public static DebugLog getInstance(){
        if (instance == null){
            instance = new DebugLog();
        }
        return instance;
    }

    public void log(String s, int level){
        // Nothing is logged until enable or enableAtLevel has run. At INFO, a DEBUG message is
        // dropped and WARN goes to Log.w. A value such as 5 passes the test but matches no case,
        // so it logs nothing.
        if(enabled && level >= DebugLog.level){
            switch (level){
                case DEBUG_LEVEL_DEBUG:{
                    Log.d("BRIReaderLib", s);
                    break;
                }
                case DEBUG_LEVEL_INFO:{
                    Log.i("BRIReaderLib", s);
                    break;
                }
                case DEBUG_LEVEL_WARN:{
                    Log.w("BRIReaderLib", s);
                    break;
                }
                case DEBUG_LEVEL_ERROR:{
                    Log.e("BRIReaderLib", s);
                    break;
                }
            }
        }
    }



}
