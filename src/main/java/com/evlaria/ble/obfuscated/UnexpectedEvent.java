package com.evlaria.ble.obfuscated;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call or callback that came in a state that does not take it. state is the profile state at
 * that moment.
 */
public class UnexpectedEvent {
   public int state;
   public String name;
   public JSONObject[] args;
   public long timestamp;

   public UnexpectedEvent(int state, String name, JSONObject... args) {
      this.state = state;
      this.name = name;
      this.args = args;
      this.timestamp = System.currentTimeMillis();
   }

   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("name", this.name);
         object.put("state", this.state);
         object.put("timestamp", ((double) this.timestamp) / 1000d);
         JSONArray array = new JSONArray();
         if(this.args != null) {
            for(JSONObject arg : this.args) {
               array.put(arg);
            }
         }
         object.put("args", array);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
