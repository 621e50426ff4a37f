/*
 * Schedules daily notifications at whole hours and shows them. The hour list, title and message
 * live in the ALARM shared preferences. setAlarmHourList cancels the stored hours, saves the new
 * values and registers one repeating RTC_WAKEUP broadcast per hour. Each broadcast targets this
 * receiver with action ALARM_INTENT_<hour> and ALARM_CATEGORY, which is how cancel finds the same
 * PendingIntent again. onReceive re-registers the stored alarms after boot and turns each alarm
 * broadcast into a notification that opens MainActivity.
 */
package com.obravan.handal.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ObravanAlarmManager extends BroadcastReceiver {
	/**
	 * PendingIntents are matched by action and category, not extras, so the category and prefix
	 * must stay identical between applyAlarm and cancel, or old alarms cannot be cancelled.
	 */
	private static final String ALARM_CATEGORY = "com.obravan.ALARM_CATEGORY";
	private static final String ALARM_INTENT_PREFIX = "ALARM_INTENT_";
	private static String mDebugTag = "[EBAlarmManager]";	
	
	public static void setDebugTag(String tag) {
		mDebugTag = tag;
	}
	
	/**
	 * Returns true only if cancelling, storing and scheduling all finished. If scheduling throws
	 * after the commit, the new values stay stored while the result is false.
	 */
	public static boolean setAlarmHourList(Context context, String hourlist, String title, String mesg) {
		boolean result = false;
		try{
			// The hours stored so far are cancelled first, so hours the new list drops stop firing.
			cancel(context, getAlarmHourList(context));
			// The boot handler reads title and mesg from these preferences, since the boot intent
			// carries no extras.
			SharedPreferences pref = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("hours", hourlist);
			editor.putString("title", title);
			editor.putString("mesg", mesg);
			editor.commit();
			
			// Reparses the stored string so scheduling uses exactly what was saved; an empty or
			// unparsable list yields null and schedules nothing.
			int[] hourlistInt = getAlarmHourList(context);
			applyAlarm(context, hourlistInt, title, mesg);
			
			result = true;
			
			Log.i(mDebugTag, "> @@@ Alarm is setted.");
		}catch(Exception e){
			Log.e(mDebugTag, "> &&& failed to set alarm info. " +  e.toString());
		}
		return result;
	}
	
	/**
	 * Returns null, not an empty array, when nothing is stored or any entry fails to parse.
	 * Example: "9, 13,21" trims to [9, 13, 21], while "9,x" gives null.
	 */
	public static int[] getAlarmHourList(Context context) {
		int[] result = null;
		
		SharedPreferences pref = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
		String hours = pref.getString("hours", "");
		
		if(hours == null || hours.length() == 0){
			Log.i(mDebugTag, "> ### Ther is no alarms.");
			return result;
		}

		try{
			String[] hoursSplit = hours.split(",");
			if(hoursSplit != null && hoursSplit.length > 0){
				result = new int[hoursSplit.length];
				
				for(int i=0; i<hoursSplit.length; i++) {
					result[i] = Integer.parseInt(hoursSplit[i].trim());
				}
			}
		}catch(Exception e) {
			Log.e(mDebugTag, "> &&& failed get alarm info. " +  e.toString());
			result = null;
		}
		return result;
	}
	
	
	public static void cancelAllAlarms(Context context) {
		int[] hourlist = getAlarmHourList(context);
		cancel(context, hourlist);
		// Storing empty strings makes later reads return null, so a reboot re-registers nothing.
		setAlarmHourList(context, "", "", "");
	}
	
	public static void cancel(Context context, int[] hourlist) {
		if(hourlist == null)
			return;
		
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		for(int i=0;i<hourlist.length;i++) {
			Intent intent = new Intent(context, ObravanAlarmManager.class);
			intent.setAction(ALARM_INTENT_PREFIX + hourlist[i]);
			intent.addCategory(ALARM_CATEGORY);
			// Request code 0 with the same action and category as in applyAlarm matches the
			// registered alarm. Flags 0 returns the existing PendingIntent or creates one, and
			// cancelling one never set does nothing.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,  intent, 0);
			alarmMgr.cancel(pendingIntent);
			Log.i(mDebugTag, "> &&& alarm intent " + intent.getAction() + " is canceled");
		}
		Log.i(mDebugTag, "> &&& alarm is canceled ");
	}
	
	public static void applyAlarm(Context context, int[] hourlist, String title, String mesg) {
		if(hourlist == null)
			return;
		
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		for(int i=0;i<hourlist.length;i++) {
			Intent intent = new Intent(context, ObravanAlarmManager.class);
			intent.setAction(ALARM_INTENT_PREFIX + hourlist[i]);
			intent.addCategory(ALARM_CATEGORY);
			intent.putExtra("ALARM_TITLE", title);
			intent.putExtra("ALARM_MESG", mesg);
			
			// An existing PendingIntent for the same hour is reused with this title and message.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			
			// Example at 14:30: hour 9 or 14 moves to tomorrow at 09:00 or 14:00, while hour 15
			// fires today at 15:00. An hour equal to the current one always goes to tomorrow.
			if(hourlist[i] <= calendar.get(Calendar.HOUR_OF_DAY)){
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			calendar.set(Calendar.HOUR_OF_DAY, hourlist[i]);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
	
			// Repeats every 24 hours from the first time. Alarms set this way are cleared on
			// reboot, which is why onReceive handles ACTION_BOOT_COMPLETED.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datestring = sdf.format(calendar.getTime());
			
			Log.i(mDebugTag, "> @@@ ALARM is setted : " + hourlist[i] + ", first time=" + datestring);
		}	
		
		Log.i(mDebugTag, "> @@@ ALARM TITLE:" + title + ", MESG=" + mesg);
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Both checks run for every intent, but a boot action fails the prefix test, so only one
        // branch acts.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        	try{
                Log.i(mDebugTag, "> @@@ Alarm Manager : BOOT COMPLETED ");
                
                SharedPreferences pref = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
                
                String title = pref.getString("title", "");
                String mesg = pref.getString("mesg", "");
                
        		int[] hourlist = getAlarmHourList(context);
        		applyAlarm(context, hourlist, title, mesg);
            	
        	}catch(Exception e){
        		e.printStackTrace();
        		Log.e(mDebugTag, ">>>> &&& On BootCompleted: ALARM ERROR " + e.getMessage());
        	}
        }
        
        if(intent.getAction().startsWith(ALARM_INTENT_PREFIX)) {
        	try{
        		Log.i(mDebugTag, "> @@@ ALARM is received " + intent.getAction()); 
                
                // Title and message come from the extras applyAlarm put on this hour's
                // PendingIntent.
                String title = intent.getStringExtra("ALARM_TITLE");
                String message = intent.getStringExtra("ALARM_MESG");
                                
                sendNotification(context, title, message);
            	
        	}catch(Exception e){
        		e.printStackTrace();
        		Log.e(mDebugTag, ">>>> &&& ALARM NOTIFIY ERROR" + e.getMessage());
        	}
        }  
	}
	
	public void sendNotification(Context context, String title, String message){
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
        ApplicationInfo info = null;
		try {
			info = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// The small icon is the application's own icon from its ApplicationInfo.
		int icon = info.icon;
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("FROM", "NOTIFICATION");
		
		// Tapping opens MainActivity with FROM=NOTIFICATION. REORDER_TO_FRONT brings a running
		// instance forward, so the intent arrives through onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A fixed ID means a new alarm replaces any of these notifications still shown instead of
		// adding another.
		int notifyID = 1;
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context)
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setContentTitle(title)
			        .setContentText(message)
			        .setAutoCancel(true)
			        .setSmallIcon(icon);
        
        notifyBuilder.setContentIntent(pendingIntent);
        
        
        notificationManager.notify(notifyID, notifyBuilder.build());
	}
}
