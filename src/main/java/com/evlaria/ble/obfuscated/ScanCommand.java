package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trace record of a session: a call or callback by name, with what was asked (request), how
 * the call was taken (result), the answer (response) and the first raw reply (firstResponse). The
 * fields are filled in after the record is added to its session.
 */
public class ScanCommand {
   public String name;
   public long timestamp;
   public CallbackPayload request;
   public ResultPayload result;
   public DataPayload response;
   public FirstResponsePayload firstResponse;

   public ScanCommand(String name) {
      this.name = name;
      this.timestamp = System.currentTimeMillis();
   }

   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("name", this.name);
         object.put("timestamp", ((double) this.timestamp) / 1000d);
         if(this.request != null) {
            object.put("request", this.request.toJson());
         }
         if(this.result != null) {
            object.put("result", this.result.toJson());
         }
         if(this.firstResponse != null) {
            object.put("firstResponse", this.firstResponse.toJson());
         }
         if(this.response != null) {
            object.put("response", this.response.toJson());
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   /**
    * The arguments of a call; null when it has none.
    */
   public static class CallbackPayload extends FetchTask.ValueRecord {
      public CallbackPayload(JSONObject value) {
         super(value);
      }
   }

   /**
    * How a call was taken: 0 accepted, 1 not sent, 3 rejected by CommandValidator.
    */
   public static class ResultPayload extends FetchTask.ResultRecord {
      public ResultPayload(int resultCode) {
         super(resultCode, null);
      }

      public ResultPayload(int resultCode, JSONObject value) {
         super(resultCode, value);
      }
   }

   public static class DataPayload extends FetchTask.ResultRecord {
      public DataPayload(int resultCode, JSONObject value) {
         super(resultCode, value);
      }
   }

   public static class FirstResponsePayload extends FetchTask.StatusRecord {
      public FirstResponsePayload(int resultCode, JSONObject value) {
         super(resultCode, value);
      }
   }
}
