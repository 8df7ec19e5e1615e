package x3;

import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import y3.ConnectionCallbacks;
import y3.ConnectionFailedListener;
import y3.ConnectionListener;

public abstract class ApiClient {
   /**
    * Weak keys, so registration does not keep a client from being collected.
    */
   private static final Set registeredClients = Collections.newSetFromMap(new WeakHashMap());

   /**
    * Unsupported unless a subclass overrides it.
    */
   public boolean addListener(ConnectionListener listener) {
      throw new UnsupportedOperationException();
   }

   public abstract com.google.android.gms.common.api.internal.a_2 enqueue(com.google.android.gms.common.api.internal.a_2 call);

   public abstract Looper getLooper();

   /**
    * Returns the shared set itself, not a copy; the lock covers only reading the reference, so
    * callers iterating it should synchronize on it.
    */
   public static Set getRegisteredClients() {
      Set clients = registeredClients;
      synchronized (clients) {
         return clients;
      }
   }

   /**
    * Unsupported unless a subclass overrides it.
    */
   public void connect() {
      throw new UnsupportedOperationException();
   }

   public interface ConnectionCallbacksListener extends ConnectionCallbacks {
   }

   public interface ConnectionFailedHandler extends ConnectionFailedListener {
   }
}
