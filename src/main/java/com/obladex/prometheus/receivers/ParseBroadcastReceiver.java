/*
 * Turns Parse status pushes into system notifications. onReceive stores the context, parses the
 * intent and sends friend requests and all other pushes down separate paths. Friend requests that
 * have an avatar download it on a background task and post when it finishes; everything else posts
 * at once with the launcher icon. Each post takes the next notification id, which is kept in a
 * static field and in shared preferences so ids keep increasing across process restarts.
 */
package com.obladex.prometheus.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.obladex.prometheus.NotificationAction;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.NotificationCategory;
import com.obladex.prometheus.SpecificNotificationActivity;
import com.obladex.prometheus.pushnotification.NotificationModel;
import com.obladex.prometheus.pushnotification.NotificationParser;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

public class ParseBroadcastReceiver extends BroadcastReceiver
{
	
	public static final String STAGING_UPDATE_STATUS           = "com.obladex.prometheus.staging.UPDATE_STATUS";
	public static final String PRODUCTION_UPDATE_STATUS        = "com.obladex.prometheus.UPDATE_STATUS";
    
	
	private static final String NOTIFICATION_ID = "notification_id_key";
	private static int lastNotificationId = 0;
	
	static{
		// Runs once when the class loads, so the counter resumes from the last saved id instead of
		// from 0.
		lastNotificationId = SharedPreferencesUtils.sharedInstance().getInt("shared_ref", NOTIFICATION_ID, 0);
	}
	
	
	/**
	 * Fetches a friend request's avatar in doInBackground, off the main thread, then posts the
	 * notification from onPostExecute; a null or failed download falls back to the launcher icon.
	 */
	private class DownloadImageTask extends AsyncTask<Void , Void, Bitmap>{
		
		private NotificationModel model;
		
		
		public DownloadImageTask(NotificationModel model)
		{
			this.model = model;
		}
		
		
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			Bitmap avatar = null;  
            String avatarUrl = model.getAvatar();  
            if(avatarUrl != null) {  
            	avatar = PrometheusUtils.getBitmapFromURL(model.getAvatar());
            } 
            if(avatar == null){
            	avatar = getDefaultLargeIcon();
            }
            return avatar;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			// Friend requests come only from a fully parsed payload, where optString supplies
			// non-null handle and message. The handle is removed from the message text and becomes
			// the title instead.
			String content = model.getMessage().replace(model.getHandle(), "");
			 // true marks this as a friend request, so the accept and ignore buttons are added.
			 postNotification(result, model.getHandle(), content, model.getMessage(), model.getCategory(), true, model.getUid(), model.getType());
		}
		
	
		
	}
	
	public boolean isSocialNotification(NotificationModel model){
		// These checks accept null and compare only the category code against the
		// NotificationCategory constants.
		if (model != null && model.getCategory() == NotificationCategory.EventCategory.SOCIAL) {
			return true;
		}
		return false;
	}
	
	public boolean isPersonalNotification(NotificationModel model){
		if (model != null && model.getCategory() == NotificationCategory.EventCategory.PERSONAL) {
			return true;
		}
		return false;
	}
	
	public boolean isFriendRequestNotification(NotificationModel model){
		// A friend request needs both the personal category and the friend-request sub-type; a
		// model left at its 0/0 defaults fails this check.
		if (model != null && model.getCategory() == NotificationCategory.EventCategory.PERSONAL && model.getType() == NotificationCategory.PersonalCategory.FRIEND_REQUEST) {
			return true;
		}
		return false;
	}
	
	
	private boolean isExistingFriendNotification(){
		// Returns false unconditionally, so forwardFriendRequestNotification posts every friend
		// request it receives.
		return false;
	}
	
	private void forwardFriendRequestNotification(NotificationModel model){
		if (!isExistingFriendNotification()) {
			// An empty avatar skips the download and posts at once, still as a friend request with
			// accept and ignore buttons.
			if (!TextUtils.isEmpty(model.getAvatar())) {
				 new DownloadImageTask(model).execute();
			} else {
				forwardNormalNotification(model, true);
			}
		}

	}
	
	private void forwardNormalNotification(NotificationModel model, boolean isFriendRequest )
	{
 		// The title is the app name, and the message serves as both the content text and the
 		// ticker; a default model gives an empty message.
 		postNotification(getDefaultLargeIcon(), context.getString(R.string.app_name), model.getMessage(), model.getMessage(), model.getCategory(), isFriendRequest, model.getUid(), model.getType());
	}
	
	
	/**
	 * Builds and posts one auto-cancelling notification. The body tap and the accept and ignore
	 * buttons each open SpecificNotificationActivity, with a NotificationAction's string form as
	 * the intent action to carry the notification id, category, uid and friend-request choice.
	 */
	private void postNotification(Bitmap largeIcon, String contentTitle, String contentText, String ticker, int category, 
			boolean isFriendRequest, String uid, int type) {
		NotificationCompat.Builder notificationBuilder =
			    new NotificationCompat.Builder(context)
				.setLargeIcon(largeIcon)
			    .setSmallIcon(R.drawable.ic_action_sync)
			    .setContentTitle(contentTitle)
			    .setTicker(ticker, null)
			    .setContentText(contentText)
			    .extend(new NotificationCompat.WearableExtender())
			    .setAutoCancel(true);
		// Both the body tap and the buttons carry this id, so the activity they open is handed the
		// id of the notification that was shown.
		int notificationId = getNotificationId();
		Intent viewIntent = new Intent(context, SpecificNotificationActivity.class);
		NotificationAction action =  new NotificationAction(notificationId);
		action.setCategory(category);
		action.setUid(uid);
		action.setType(type);
		if(isFriendRequest){
			action.setFriendRequest(true);
			String accpetContent = context.getString(R.string.accept);
			String rejectContent = context.getString(R.string.ignore);
			
						
			Intent accpetIntent = new Intent(context, SpecificNotificationActivity.class);
			NotificationAction accpetAction = new NotificationAction(notificationId);
			accpetAction.setCategory(category);
			accpetAction.setFriendRequest(true);
			// The handle is taken from the content title, which is the real handle only on the
			// avatar path; on the normal path it is the app name.
			accpetAction.setHandle(contentTitle);
			accpetAction.setDoesAccept(true);
			accpetAction.setUid(uid);
			accpetIntent.setAction(accpetAction.toString());
			
			Intent rejectIntent = new Intent(context, SpecificNotificationActivity.class);
			NotificationAction rejectAction = new NotificationAction(notificationId);
			rejectAction.setCategory(category);
			rejectAction.setFriendRequest(true);
			rejectAction.setHandle(contentTitle);
			rejectAction.setDoesAccept(false);
			rejectAction.setUid(uid);
			rejectIntent.setAction(rejectAction.toString());
			// Both buttons use request code 0 and no flags; their intents differ by action string,
			// and since Intent equality compares actions, they give two separate PendingIntents.
			notificationBuilder.addAction(R.drawable.shine_btn_cardfold_sleep, accpetContent, PendingIntent.getActivity(context, 0, accpetIntent, 0))
			.addAction(R.drawable.shine_btn_closecard_sleep, rejectContent, PendingIntent.getActivity(context, 0, rejectIntent, 0));
		}else{
			action.setFriendRequest(false);
		}
		
		
		viewIntent.setAction(action.toString());
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The parent stack makes Back from the opened activity go to its declared parent, not
		// straight out of the app.
		stackBuilder.addParentStack(SpecificNotificationActivity.class);
		stackBuilder.addNextIntent(viewIntent);
		PendingIntent pendingIntent =
		        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
		NotificationManager notificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification  = notificationBuilder.build();
		// Set after build(), so the default sound, vibration and lights apply to every post.
		notification.defaults = Notification.DEFAULT_ALL;
		notificationManager.notify(notificationId, notification);
	}
	
	/**
	 * Set at the start of onReceive, and every helper below reads it; it is replaced on each
	 * broadcast.
	 */
	private Context context;
	
	private Bitmap getDefaultLargeIcon()
	{
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
	}
	
	
	private int getNotificationId()
	{
		// Example: a stored 41 gives 42, which is saved and returned.
		int notificationId = lastNotificationId + 1;
		// Wraps to 0 when the counter reaches Integer.MAX_VALUE / 2, which is 1073741823.
		if (notificationId >= Integer.MAX_VALUE / 2) {
			notificationId = 0;
		}
		lastNotificationId = notificationId;
		SharedPreferencesUtils.sharedInstance().saveInt("shared_ref", NOTIFICATION_ID, notificationId);
		return notificationId;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		// Repeats the parser's action check, so other broadcasts return here quietly instead of
		// raising the parser's IllegalArgumentException.
		if(intent == null || (!STAGING_UPDATE_STATUS.equals(intent.getAction()) && !PRODUCTION_UPDATE_STATUS.equals(intent.getAction()))){
			return;
		}
		//Parse notification
		NotificationModel notification = NotificationParser.parseIntent(intent);

		if (isFriendRequestNotification(notification)) {
			forwardFriendRequestNotification(notification);
		} else {
			forwardNormalNotification(notification, false);
		}
	}

}
