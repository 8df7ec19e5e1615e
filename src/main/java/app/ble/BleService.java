/*
 * Empty abstract Android Service base with no members of its own.
 */
package app.ble;

import android.app.Service;

public abstract class BleService extends Service {
}
