/*
 * Delivers loading events to PrometheusBus.main 50 ms later through a Handler on the calling
 * thread's looper. Runtime errors from posting are printed and swallowed, so an event can be lost
 * without the caller knowing.
 */
package com.obladex.prometheus.loadingmodules;

import android.os.Handler;
import android.util.Log;

import com.obladex.prometheus.event.PrometheusBus;

public class NotificationHelper
{
  public static void postAndAllowNotificationLost(final Object event)
  {
    // new Handler() binds to the current thread's Looper and throws if that thread has none.
    new Handler().postDelayed(new Runnable()
    {
      public void run()
      {
        try
        {
          PrometheusBus.main.post(event);
          return;
        }
        catch (RuntimeException e)
        {
          e.printStackTrace();
        }
      }
    }
    , 50L);
  }

  public static void postNotificationRequestDataSuccess(DataCacheModel model)
  {
    Log.d("LoadingModules", "Send notification request data success" + model.getGoal().getStartTime());
    postAndAllowNotificationLost(model);
  }

  public static void postNotificationSyncServerDataFinished(long key)
  {
    Log.d("LoadingModules", "Send notification load server data success " + key);
    postAndAllowNotificationLost(new SyncDataFromServerToClientFinishedEvent(key));
  }
}
