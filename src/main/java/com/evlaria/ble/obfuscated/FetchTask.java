/*
 * Runs one fetch over BLE and reports how it ended through the inherited listener, passing
 * progress codes from the fetch on to a separate StatusListener. start() creates a Fetcher and
 * makes it the current operation. The status and completion callbacks act only on the current
 * operation, map error codes to a state and report failure or success. cancel() stops the fetcher
 * and makes an abort command current, so from then on only that command's callbacks count. The
 * three record classes wrap a JSONObject with the time they were created.
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchTask extends BleOperation {

  private StatusListener statusListener;
  private Fetcher fetcher;

  /**
   * Forwards each status code from the fetcher, tagged with this task; when statusListener is null
   * the codes are dropped.
   */
  private Fetcher.Listener fetchListener = new Fetcher.Listener() {

    @Override
    public void onStatus(int status) {

      if(statusListener != null) {
        statusListener.onStatusChanged(FetchTask.this, status);
      }
    }
  };

  public static class ValueRecord {

    public JSONObject value;
    public long timestamp;

    public ValueRecord(JSONObject value) {

      // Milliseconds since the epoch, taken when the record is built; toJson writes it as seconds,
      // so 1500 ms becomes 1.5.
      timestamp = System.currentTimeMillis();

      this.value = value;
    }

    public JSONObject toJson() {

      JSONObject jsonObject = new JSONObject();
      try {
        // The cast to double keeps the fraction that long division by 1000 would drop.
        jsonObject.put("timestamp", ((double) timestamp) / 1000d);
        jsonObject.put("value", value);
      }
      catch (JSONException e) {
        // On failure the object is still returned, holding only the keys put before the exception.
        e.printStackTrace();
      }

      return jsonObject;
    }
  }

  public static class ResultRecord {

    public long timestamp;
    public int resultCode;
    public JSONObject value;

    public ResultRecord(int resultCode, JSONObject value) {

      timestamp = System.currentTimeMillis();

      this.resultCode = resultCode;
      this.value = value;
    }

    public JSONObject toJson() {

      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("timestamp", ((double) timestamp) / 1000d);
        jsonObject.put("result", resultCode);
        jsonObject.put("value", value);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }

      return jsonObject;
    }
  }

  public static class StatusRecord {

    public long timestamp;
    public int resultCode;
    public JSONObject value;

    public StatusRecord(int resultCode, JSONObject value) {

      timestamp = System.currentTimeMillis();

      this.resultCode = resultCode;
      this.value = value;
    }

    public JSONObject toJson() {

      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("timestamp", ((double) timestamp) / 1000d);
        jsonObject.put("result", resultCode);
        jsonObject.put("value", value);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }

      return jsonObject;
    }
  }

  public interface StatusListener {

    public void onStatusChanged(FetchTask task, int status);
  }

  public FetchTask(BleOperation.Listener listener, StatusListener statusListener) {

    super(listener);
    this.statusListener = statusListener;
  }

  @Override public void start() {

    super.start();
    // Each start builds a new Fetcher, while fetchListener is shared by every one of them.
    fetcher = new Fetcher(fetchListener);
    fetcher.begin();
    setCurrentOperation(fetcher);
  }

  @Override public void onOperationStatus(BaseCommand sender, int errorCode) {

    // Callbacks from any other command, such as a fetcher that cancel() has replaced, are ignored.
    if (sender != null && sender.equals(currentOperation)) {
      super.onOperationStatus(sender, errorCode);
      // Status codes 1, 2 and 3 end the task as failures in states 1, 3 and 6.
      if (errorCode == 1) {
        state = 1;
        listener.onFailure(this);
        return;
      }
      else if (errorCode == 2) {
        state = 3;
        listener.onFailure(this);
        return;
      }
      else if (errorCode == 3) {
        state = 6;
        listener.onFailure(this);
        return;
      }

      // When the abort command from cancel() reports any other status, the task ends in state 7 and
      // reports success.
      if (sender instanceof FileAbortCommand) {
        state = 7;
        listener.onSuccess(this);
      }
    }
  }

  @Override public void cancel() {

    // fetcher is still null if cancel() runs before start().
    if (fetcher != null) {
      fetcher.stop();
    }

    FileAbortCommand command = new FileAbortCommand();
    command.buildAbortPayload((short) -29184);
    setCurrentOperation(command);
  }

  @Override public void onOperationComplete(BaseCommand sender, int errorCode) {

    if (sender != null && sender.equals(currentOperation)) {
      super.onOperationComplete(sender, errorCode);
      if (errorCode == 1) {
        state = 2;
        listener.onFailure(this);
      }
      else if (errorCode == 2) {
        state = 3;
        listener.onFailure(this);
      }
      else {
        state = 0;
        listener.onSuccess(this);
      }
    }
  }

}
