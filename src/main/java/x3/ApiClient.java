/*
 * Base for Google API clients. Subclasses supply call queueing and a Looper, and a static registry
 * tracks client instances weakly.
 */
package x3;

import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

public abstract class ApiClient extends GoogleApiClient {
   /**
    * Backed by a WeakHashMap, so registration does not keep a client from being garbage-collected.
    */
   private static final Set registeredClients = Collections.newSetFromMap(new WeakHashMap());

   public boolean addListener(SignInConnectionListener listener) {
      // Throws by default; subclasses that support sign-in listeners must override it.
      throw new UnsupportedOperationException();
   }

   public abstract BaseImplementation.ApiMethodImpl enqueue(BaseImplementation.ApiMethodImpl call);

   public abstract Looper getLooper();

   /**
    * Returns the live shared set, not a copy. The lock is held only while returning, so a caller
    * that iterates must synchronize on the set itself.
    */
   public static Set getRegisteredClients() {
      Set clients = registeredClients;
      synchronized (clients) {
         return clients;
      }
   }

   public void connect() {
      // Throws by default; subclasses must override it to connect.
      throw new UnsupportedOperationException();
   }

   /**
    * Marker subtypes of the library callback interfaces; they add no methods.
    */
   public interface ConnectionCallbacksListener extends ConnectionCallbacks {
   }

   public interface ConnectionFailedHandler extends OnConnectionFailedListener {
   }
}
