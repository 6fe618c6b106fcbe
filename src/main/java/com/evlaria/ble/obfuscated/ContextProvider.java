package com.evlaria.ble.obfuscated;

import android.content.Context;

/**
 * The SDK's own process-wide context, kept apart from the app's. The application context is kept
 * when there is one, so an activity passed in is not held.
 */
public class ContextProvider {
   private static Context context;

   public static void setContext(Context newContext) {
      if(newContext == null) {
         return;
      }
      Context app = newContext.getApplicationContext();
      context = (app != null) ? app : newContext;
   }

   /**
    * Null until setContext has been called with a context.
    */
   public static Context getContext() {
      return context;
   }
}
