/*
 * Syncs stored activity files from a BLE device by running a chain of commands, one at a time. It
 * first reads the file count. For each file it reads the data, parses it, shifts its timestamps,
 * hands it to the SyncListener and erases it. It then reads the sync status and erases the
 * hardware log. Each step is built by createCommand and set as the current operation, and its
 * completion starts the next step. SyncState and timeTracker hold the state that carries from file
 * to file. setState ends the task, reporting state 0 as success and any other state as failure.
 */
package com.evlaria.ble.obfuscated;

import android.os.Bundle;

import com.obladex.ble.shine.result.Activity;
import com.obladex.ble.shine.result.SessionEvent;
import com.obladex.ble.shine.result.SyncResult;
import com.obladex.ble.shine.result.TapEventSummary;
import com.obladex.ble.util.MutableBoolean;

public class SyncTask extends BleOperation {

  /**
   * Created from the first file's epoch and reused for later files; while it is null, timestamps
   * are left unshifted.
   */
  private SyncTimeTracker timeTracker;
  private SyncState syncState;
  private SyncListener syncListener;

  public interface SyncListener {

    public void onSyncFinished(SyncTask task, SyncResult result, Bundle extras, MutableBoolean abort);
  }

  /**
   * totalCount is fixed once the count is read, and remainingCount drops by one after each file is
   * erased.
   */
  public class SyncState {

    public short totalCount;
    public short remainingCount;
    public long originalEpoch;
  }

  public SyncTask(Listener listener, SyncListener syncListener) {

    super(listener);
    this.syncListener = syncListener;
  }

  /**
   * Returns null for any class not listed here.
   */
  private BaseCommand createCommand(Class<? extends BaseCommand> classId) {

    BaseCommand command = null;
    if (classId.equals(ReadSyncCountCommand.class)) {
      command = new ReadSyncCountCommand();
      ((ReadSyncCountCommand)command).start();
    }
    else if (classId.equals(ReadActivityDataCommand.class)) {
      command = new ReadActivityDataCommand();
      ((ReadActivityDataCommand)command).start();
    }
    else if (classId.equals(FileEraseActivityCommand.class)) {
      command = new FileEraseActivityCommand();
      ((FileEraseActivityCommand)command).eraseActivity();
    }
    else if (classId.equals(ReadSyncStatusCommand.class)) {
      command = new ReadSyncStatusCommand();
      ((ReadSyncStatusCommand)command).start();
    }
    else if (classId.equals(FileEraseHardwareLogCommand.class)) {
      command = new FileEraseHardwareLogCommand();
      ((FileEraseHardwareLogCommand)command).eraseHardwareLog();
    }
    return command;
  }

  // called from onOperationComplete()
  private SyncResult parseSyncPayload(short fileFormat, long epoch, byte[] payload) {

    ActivityDataParser parser = new ActivityDataParser();

    if (parser.parse(fileFormat, epoch, payload)) {
      // The counts are equal only before the first erase, so the tracker is rebuilt just for the
      // first file of a sync.
      if(syncState.totalCount == syncState.remainingCount) {
        timeTracker = SyncTimeTracker.safeCreate(epoch);
      }
      if(timeTracker != null) {
        // The same delta is added to every activity's start and end time, every tap summary and
        // every session event.
        long timeDelta = timeTracker.computeTimeDelta(epoch, parser.activities);
        if (parser.activities != null && parser.activities.size() > 0) {
          for(Activity activity: parser.activities) {
            activity.mStartTimestamp += timeDelta;
            activity.mEndTimestamp += timeDelta;
          }
        }
        if (parser.tapEventSummaries != null && parser.tapEventSummaries.size() > 0) {
          for(TapEventSummary summary: parser.tapEventSummaries) {
            summary.mTimestamp += timeDelta;
          }
        }
        if (parser.sessionEvents != null && parser.sessionEvents.size() > 0) {
          for(SessionEvent event: parser.sessionEvents) {
            event.mTimestamp += timeDelta;
          }
        }
      }

      SyncResult result = new SyncResult();
      result.mActivities = parser.activities;
      result.mTapEventSummarys = parser.tapEventSummaries;
      result.mSessionEvents = parser.sessionEvents;
      return result;
    }

    // Returned when parsing fails; the caller turns this into state 5.
    return null;
  }

  // state 0 is reported as success, any other state as failure
  private void setState(int newState) {

    state = newState;
    if (state == 0) {
      listener.onSuccess(this);
    }
    else {
      listener.onFailure(this);
    }
  }

  @Override public void start() {

    super.start();
    // A fresh SyncState on each start, so counts from an earlier run never carry over.
    syncState = new SyncState();
    setCurrentOperation(createCommand(ReadSyncCountCommand.class));
  }

  @Override public void onOperationStatus(BaseCommand sender, int errorCode) {

    if (sender != null && sender.equals(currentOperation)) {
      super.onOperationStatus(sender, errorCode);
      // Status codes 1, 2 and 3 end the task in states 1, 3 and 6, and any other status code
      // leaves it running.
      if (errorCode == 1) {
        setState(1);
      }
      else if (errorCode == 2) {
        setState(3);
      }
      else if (errorCode == 3) {
        setState(6);
      }
    }
  }

  @Override public void onOperationComplete(BaseCommand sender, int errorCode) {

    if (sender != null && sender.equals(currentOperation)) {
      super.onOperationComplete(sender, errorCode);
      if (errorCode == 1) {
        setState(2);
      }
      else if (errorCode == 2) {
        setState(3);
      }
      else if (sender instanceof ReadSyncCountCommand) {
        ReadSyncCountCommand.Result result = ((ReadSyncCountCommand)sender).getResult();
        // A non-zero status in any command's result ends the task in state 4.
        if (result.status != 0) {
          setState(4);
        }
        else {
          syncState.totalCount = syncState.remainingCount = result.totalCount;
          syncState.originalEpoch = result.originalEpoch;
          // A count of zero skips the data reads and goes straight to reading the sync status.
          if (syncState.totalCount > 0) {
            setCurrentOperation(createCommand(ReadActivityDataCommand.class));
          }
          else {
            setCurrentOperation(createCommand(ReadSyncStatusCommand.class));
          }
        }
      }
      else if (sender instanceof ReadActivityDataCommand) {
        ReadActivityDataCommand.Result result = ((ReadActivityDataCommand)sender).getResult();
        if (result.status != 0) {
          setState(4);
        }
        else {
          SyncResult syncResult =
              parseSyncPayload(result.fileFormat, result.epoch, result.payload);
          if (syncResult == null) {
            setState(5);
          }
          else {
            // The share of files handled, counting the current one. With 4 files the first gives
            // (1+0)/4 = 0.25 and the last, with remainingCount 1, gives (1+3)/4 = 1.0; the guard
            // avoids dividing by zero.
            float progress = (syncState.totalCount != 0) ?
                ((1 + (syncState.totalCount - syncState.remainingCount)) / (1.0f * syncState.totalCount)) : 0.0f;
            long correctedEpoch = 0;
            if (syncResult.mActivities != null && syncResult.mActivities.size() > 0) {
              // The first activity's start after the shift, or 0 when the file holds no
              // activities.
              correctedEpoch = syncResult.mActivities.get(0).mStartTimestamp;
            }
            Bundle extras = new Bundle();
            extras.putByteArray("com.evlaria.ble.Shine.ShineProfile.syncRawDataKey", result.payload);
            extras.putFloat("com.evlaria.ble.Shine.ShineProfile.syncProgressDataKey", progress);
            extras.putLong("com.evlaria.ble.Shine.ShineProfile.syncOriginalEpochKey", result.epoch);
            extras.putLong("com.evlaria.ble.Shine.ShineProfile.syncCorrectedEpochKey", correctedEpoch);
            // The listener may set this to true to stop the sync; the task then ends in state 7
            // and the file just read is not erased.
            MutableBoolean abort = new MutableBoolean(false);
            syncListener.onSyncFinished(this, syncResult, extras, abort);
            if (!abort.getValue()) {
              setCurrentOperation(createCommand(FileEraseActivityCommand.class));
            }
            else {
              setState(7);
            }
          }
        }
      }
      else if (sender instanceof FileEraseActivityCommand) {
        FileEraseActivityCommand.Result result = ((FileEraseActivityCommand)sender).getResult();
        if (result.status != 0) {
          setState(4);
        }
        else {
          // The count drops only after a successful erase, and data reads repeat while any files
          // remain.
          syncState.remainingCount--;
          if (syncState.remainingCount > 0) {
            setCurrentOperation(createCommand(ReadActivityDataCommand.class));
          }
          else {
            setCurrentOperation(createCommand(ReadSyncStatusCommand.class));
          }
        }
      }
      else if (sender instanceof ReadSyncStatusCommand) {
        ReadSyncStatusCommand.Result result = ((ReadSyncStatusCommand)sender).getResult();
        if (result.status != 0) {
          setState(4);
        }
        else {
          // A successful status read leads to the hardware-log erase, and only that erase's
          // success ends the task in state 0.
          setCurrentOperation(createCommand(FileEraseHardwareLogCommand.class));
        }
      }
      else if (sender instanceof FileEraseHardwareLogCommand) {
        FileEraseHardwareLogCommand.Result result = ((FileEraseHardwareLogCommand)sender).getResult();
        if (result.status != 0) {
          setState(4);
        }
        else {
          setState(0);
        }
      }
    }
  }
}
