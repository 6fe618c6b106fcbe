package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.SystemUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back a session log written by SessionManager.
 */
public class LogEvent {

   public interface Callback {
      /**
       * One trace record or unexpected event of the log, in the order they were written.
       */
      void onLogEvent(File file, JSONObject event);
   }

   /**
    * Hands the file's traces, then its events, to the callback. A file that is not a session log
    * gives nothing.
    */
   public static void processFile(File file, Callback callback) {
      String text = SystemUtils.readFile(file);
      try {
         JSONObject log = new JSONObject(text);
         String[] keys = new String[]{"traces", "events"};
         for(String key : keys) {
            JSONArray array = log.optJSONArray(key);
            if(array == null) {
               continue;
            }
            for(int i = 0; i < array.length(); ++i) {
               callback.onLogEvent(file, array.getJSONObject(i));
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
}
