/*
 * Maps a device model name to C820 or C860 by exact, case-sensitive match; an unknown or null name
 * yields null instead of throwing.
 */
package device.engine;

/**
 * Enumeration des differents types d'engine
 */
public enum  EngineType {
    C820, C860;

    public static EngineType convertToEngineType(String deviceModelName){
        EngineType engineType;
        try {
            engineType =  EngineType.valueOf(deviceModelName);
        }catch (Exception e){
            engineType = null;
        }
        return engineType;
    }

}
