/*
 * Restores calendar events and their reminders from the sync socket. process dispatches "$batch:"
 * to handleBatchCommand and stops on "$bye:". Each "$event:" line is parsed into a
 * CalendarsMgr.CalendarEvent and is followed by the number of "$reminder:" lines it announces. The
 * event and its reminders are stored only when CalendarsMgr reports no matching event. The batch
 * ends with "$end:" and is acknowledged with "$batch:".
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.net.Uri;

import com.shcandroid.base64.Base64Decoder;

public class SyncRestoreCalendarsThread extends AbsSyncThread {
	
	public SyncRestoreCalendarsThread(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
	}

	private void handleBatchCommand() throws LocalException, RemoteException, SocketDataTransferException{
		while(true){
			String cmdLine = readCommand();
			if(cmdLine.startsWith("$end:")){
				break;
			}
			if(!cmdLine.startsWith("$event:")){
				throw new LocalException("invalid command " + cmdLine);
			}
			// The fields, in order, are calendar, start secs, end secs, tz, title, desc, all-day
			// flag, rrule and reminder count. Text fields are base64 and the rest are decimal.
			// Missing trailing fields keep the defaults of a new CalendarEvent, and a non-numeric
			// number throws NumberFormatException.
			String[] eventInfo = cmdLine.substring("$event:".length()).split(",");
			CalendarsMgr.CalendarEvent event = new CalendarsMgr.CalendarEvent();
			if(eventInfo.length > 0){
				// The decoded first field is turned into a calendar id by
				// CalendarsMgr.getCalendarId.
				event.calendarId = CalendarsMgr.getCalendarId(m_context, Base64Decoder.decode(eventInfo[0], "utf-8"));
			}
			if(eventInfo.length > 1){
				event.startSecs = Integer.parseInt(eventInfo[1]);
			}
			if(eventInfo.length > 2){
				event.endSecs = Integer.parseInt(eventInfo[2]);
			}
			if(eventInfo.length > 3){
				event.tz = Base64Decoder.decode(eventInfo[3], "utf-8");
			}
			if(eventInfo.length > 4){
				event.title = Base64Decoder.decode(eventInfo[4], "utf-8");
			}
			if(eventInfo.length > 5){
				event.desc = Base64Decoder.decode(eventInfo[5], "utf-8");
			}
			if(eventInfo.length > 6){
				event.isAllDay = Integer.parseInt(eventInfo[6]);
			}
			if(eventInfo.length > 7){
				event.rrule = Base64Decoder.decode(eventInfo[7], "utf-8");
			}
			int remindersCount = 0;
			if(eventInfo.length > 8){
				remindersCount = Integer.parseInt(eventInfo[8]);
			}
			// The announced reminder lines are always read, even when the event already exists, so
			// the stream stays in step for the next "$event:".
			CalendarsMgr.EventReminder[] reminders = new CalendarsMgr.EventReminder[remindersCount];
			for(int i=0; i<remindersCount; i++){
				String reminderCmdLine = readFeedback("$reminder:");
				String[] reminderInfo = reminderCmdLine.substring("$reminder:".length()).split(",");
				CalendarsMgr.EventReminder reminder = new CalendarsMgr.EventReminder();
				if(reminderInfo.length > 0){
					reminder.minutes = Integer.parseInt(reminderInfo[0]);
				}
				if(reminderInfo.length > 1){
					reminder.method = Integer.parseInt(reminderInfo[1]);
				}
				reminders[i] = reminder;
			}
			// The last argument tells insertEvent whether reminders will follow, e.g. false when
			// the count is 0.
			if(0L == CalendarsMgr.isEventExists(m_context, event)){
				long eventId = CalendarsMgr.insertEvent(m_context, event, (0 < reminders.length));
				try{
					for(CalendarsMgr.EventReminder reminder : reminders){
						CalendarsMgr.insertReminder(m_context, eventId, reminder);
					}
				}catch(LocalException err){
					m_context.getContentResolver().delete(Uri.parse(CalendarsMgr.eventUrl()), "_id=" + String.valueOf(eventId), null);
					throw err;
				}
			}
		}//while
		sendCommand("$batch:", "", true);
	}
	
	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {
		while(true){
			String cmdLine = readCommand();
			if(cmdLine.startsWith("$batch:")){
				this.handleBatchCommand();
			}else if(cmdLine.startsWith("$bye:")){
				break;
			}else{
				throw new LocalException("invalid command "+cmdLine);
			}
		}
	}

}
