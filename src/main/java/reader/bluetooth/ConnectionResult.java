package reader.bluetooth;

/**
 * A enum result types .
 * This() is a common result enum used throughout the library (app).
 * Note : This() is a normal enum and will be used by the app.
 *
 *
 */

public enum ConnectionResult {

    /**
     * createInstance returns Success, Exist_instance and NO_Instance from this set.
     */
    Success,
    NO_Correct_Peripheral,
    NO_CONNECTION,
    NO_Instance,
    Error_Parameter,
    Exist_instance,
    Error_Not_Supported
}
