/*
 * Applies contact changes sent over the sync socket through a ContactWriter. Within a "$batch:",
 * "$ent:" lines insert or update entities, "$del:" lines delete them, and "$ungroup:" lines call
 * ungroup. The batch must end with "$end:". The reply lists, for every newly inserted entity, its
 * sender-side id string mapped to the ids it received on the device, so the sender can record
 * them.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncRestoreContactsThread extends AbsSyncThread {

	/**
	 * One writer serves every batch of the session, and its group manager is used when entity
	 * fields are parsed.
	 */
	private ContactWriter m_writer;
	
	public SyncRestoreContactsThread(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
		m_writer = new ContactWriter(context);
	}

	private void handleBatchCommand() throws SocketDataTransferException, RemoteException, LocalException{
		String cmd;
		HashMap<String, String> idmap = new HashMap<String, String>();
		// Ids have the form type/contactId/rawContactId/entityId, and each part may be negative.
		Pattern idRegx = Pattern.compile("^(\\-?\\d+)/(\\-?\\d+)/(\\-?\\d+)/(\\-?\\d+)$");
		StringBuilder idmapStr;
		while(true){
			cmd = readCommand();
			if(cmd.startsWith("$ent:")){
				String[] vals = cmd.substring("$ent:".length()).split(",");
				if(vals.length < 1){
					throw new LocalException(String.format("Invalid:%s", cmd));
				}
				Matcher mres = idRegx.matcher(vals[0]);
				if(!mres.find()){
					throw new LocalException(String.format("Invalid:%s", cmd));
				}
				int entType = Integer.parseInt(mres.group(1));
				long contactId = Long.parseLong(mres.group(2));
				long rawContactId = Long.parseLong(mres.group(3));
				long entId = Long.parseLong(mres.group(4));
				
				Contact.Entity ent = new Contact.Entity(rawContactId, entId);
				// An entity whose fields cannot be parsed is logged and skipped without aborting
				// the batch, and it gets no idmap entry.
				try{
					SyncContactParser.fillEntityInfo(vals, m_writer.getGroupMgr(), entType, ent);
				}catch(Exception err_ignore){
					Log.e(this.getClass().getName(), "", err_ignore);
					continue;
				}
				try{
					// An entity id of zero or below marks a new entity. A name entity creates a
					// whole contact and maps to the new contact and raw contact ids. Any other
					// entity is inserted under the given raw contact, e.g. key "7/12/34/-2"
					// becomes "7/12/34/<new id>".
					if(entId <= 0){
						if(Contact.ENTITY_NAME == entType){
							Contact ct = m_writer.insertContactBase(ent);
							idmap.put(vals[0], String.format("%d/%d/%d/%d", entType, ct.contactId, ct.nameRawContactId, ent._id()));
						}else{
							m_writer.insertEntity(rawContactId, entType, ent);
							idmap.put(vals[0], String.format("%d/%d/%d/%d", entType, contactId, rawContactId, ent._id()));
						}
					}else{
						// A positive id updates the existing row in place, so it needs no idmap
						// entry.
						m_writer.updateEntity(ent);
					}
				}catch(Exception err){
					throw new LocalException(err.getMessage(), err);
				}
			}else if(cmd.startsWith("$del:")){
				String[] vals = cmd.substring("$del:".length()).split(",");
				if(vals.length < 1){
					throw new LocalException(String.format("Invalid:%s", cmd));
				}
				Matcher mres = idRegx.matcher(vals[0]);
				if(!mres.find()){
					throw new LocalException(String.format("Invalid:%s", cmd));
				}
				int entType = Integer.parseInt(mres.group(1));
				long contactId = Long.parseLong(mres.group(2));
				long entId = Long.parseLong(mres.group(4));
				try{
					// Deleting a name entity removes the whole contact by contactId, while any
					// other type removes only that entity by its id.
					if(Contact.ENTITY_NAME == entType)
						m_writer.delContact(contactId);
					else
						m_writer.delEntity(entId);
				}catch(Exception err){
					throw new LocalException(err.getMessage(), err);
				}
			}else if(cmd.startsWith("$ungroup:")){
				String val = cmd.substring("$ungroup:".length());
				// Only an unsigned decimal contact id is accepted.
				if(!Pattern.compile("^\\d+$").matcher(val).find()){
					throw new LocalException(String.format("Invalid:%s", cmd));
				}
				long contactId = Long.parseLong(val);
				this.m_writer.ungroup(contactId);
			}else{
				// Any other command leaves the loop, and the check after it rejects everything but
				// "$end:".
				break;
			}
		}
		if(!cmd.startsWith("$end:")){
			throw new LocalException("invalid command "+cmd);
		}
		idmapStr = new StringBuilder();
		// Each pair is written as "old=>new," with a trailing comma, in HashMap order, and the
		// list is empty when nothing was inserted.
		for(Map.Entry<String, String> entry : idmap.entrySet()){
			idmapStr.append(String.format("%s=>%s,", entry.getKey(), entry.getValue()));
		}
		sendCommand("$batch:", idmapStr.toString(), true);
	}
	
	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {
		while(true){
			String cmd = readCommand();
			if(cmd.startsWith("$batch:")){
				this.handleBatchCommand();
			}else if(cmd.startsWith("$bye:")){
				break;
			}else{
				throw new LocalException("invalid command "+cmd);
			}
		}
	}

}
