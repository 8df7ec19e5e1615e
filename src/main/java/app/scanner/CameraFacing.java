/*
 * Selects which camera the decoder engine uses, passed through ScannerController.setCameraFacing.
 */
package app.scanner;

public enum CameraFacing {
    REAR_FACING,
    FRONT_FACING
}
