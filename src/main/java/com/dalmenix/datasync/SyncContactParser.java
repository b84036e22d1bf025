/*
 * Copies one received contact entity, given as an array of string fields, into the column map
 * ent.vals of a Contact.Entity; index 0 is never read here. The switch on entTypeId decides which
 * array position goes to which dataN key, and most text fields are base64-decoded as UTF-8. For
 * typed kinds, position 1 becomes a subtype through SyncContactBuilder.entSubType, and a non-empty
 * label at position 2 overrides it with TYPE_CUSTOM. Photo and group kinds also write to
 * ent.extVals, and the group kind asks GroupMgr for a group id, creating the group when needed.
 */
package com.dalmenix.datasync;

import android.provider.ContactsContract.CommonDataKinds;

import com.shcandroid.base64.Base64Decoder;
import com.shcandroid.security.Security;

public final class SyncContactParser {
	/**
	 * Every read is guarded by a length check, so a short array leaves the later columns unset
	 * instead of throwing; the group kind is the only one that raises its own exceptions.
	 */
	public static void fillEntityInfo(String[] vals, GroupMgr mgr,
			int entTypeId, Contact.Entity ent) throws Exception {
		switch (entTypeId) {
		case Contact.ENTITY_NAME:
			// Positions 1 to 5 fill data4, data2, data5, data3 and data6 in that order, so column
			// numbers do not follow array order.
			if (vals.length > 1) ent.vals.put("data4", Base64Decoder.decode(vals[1],"utf-8"));
			if (vals.length > 2) ent.vals.put("data2", Base64Decoder.decode(vals[2],"utf-8"));
			if (vals.length > 3) ent.vals.put("data5", Base64Decoder.decode(vals[3],"utf-8"));
			if (vals.length > 4) ent.vals.put("data3", Base64Decoder.decode(vals[4],"utf-8"));
			if (vals.length > 5) ent.vals.put("data6", Base64Decoder.decode(vals[5],"utf-8"));
			break;
		case Contact.ENTITY_PHOTO:
			if (vals.length > 1) {
				// Decoded without a charset to keep the raw image bytes; a null result skips both
				// puts, so the hash is never stored without the photo.
				byte[] buf = Base64Decoder.decode(vals[1]);
				if (buf != null) {
					ent.vals.put("data15", buf);
					ent.extVals.put(Contact.FIELD_PHOTO_HASH, Security.encodeMD5(buf));
				}
			}
			break;
		case Contact.ENTITY_PHONE:
			// The type is written first so the label check below can replace it, since put
			// overwrites the earlier value.
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				// The label is stored even when empty, but only a non-empty raw string forces the
				// custom type: with vals {x, "2", "", n} data2 keeps entSubType's result, while
				// any other label text turns data2 into TYPE_CUSTOM whatever vals[1] said.
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				// a label means a custom type
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			if (vals.length > 3) ent.vals.put("data1", Base64Decoder.decode(vals[3],"utf-8"));
			break;
		case Contact.ENTITY_EMAIL:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			if (vals.length > 3) ent.vals.put("data1", Base64Decoder.decode(vals[3],"utf-8"));
			break;
		case Contact.ENTITY_NICKNAME:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			if (vals.length > 3) ent.vals.put("data1", Base64Decoder.decode(vals[3],"utf-8"));
			break;
		case Contact.ENTITY_EVENT:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			// stored as received, not base64 decoded
			if (vals.length > 3) ent.vals.put("data1", vals[3]);
			break;
		case Contact.ENTITY_GROUP:
			if (vals.length > 1) {
				// Unlike the other fields, the group name is required; a missing name throws
				// below.
				String grp = Base64Decoder.decode(vals[1],"utf-8");
				ent.extVals.put(Contact.FIELD_GROUP_NAME, grp);
				// find the group by name or create a new one
				long grpid = mgr.getGroupIdOrAdd(grp);
				// A non-positive id is taken as failure and aborts the whole entity, since data1
				// must hold a real group id.
				if (grpid <= 0) throw new Exception(String.format("can not find and create group %s", grp));				
				ent.vals.put("data1", grpid);// groupId
			} else
				throw new Exception("invalid group entity, no group name");
			break;
		case Contact.ENTITY_IM:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			// IM has a second type/custom pair: position 3 gives the protocol, resolved with
			// IM_PROTOCOL_FIELD_ID instead of entTypeId, and a non-empty custom protocol at
			// position 4 replaces it with PROTOCOL_CUSTOM.
			if (vals.length > 3) ent.vals.put("data5", SyncContactBuilder.entSubType(Contact.IM_PROTOCOL_FIELD_ID, vals[3]));// protocol
			if (vals.length > 4) {
				ent.vals.put("data6", Base64Decoder.decode(vals[4],"utf-8"));// custom protocol
				if (!"".equals(vals[4])) ent.vals.put("data5", CommonDataKinds.Im.PROTOCOL_CUSTOM);
			}
			if (vals.length > 5) ent.vals.put("data1", Base64Decoder.decode(vals[5],"utf-8"));
			break;
		case Contact.ENTITY_NOTE:
			if (vals.length > 1) ent.vals.put("data1", Base64Decoder.decode(vals[1],"utf-8"));
			break;
		case Contact.ENTITY_ORG:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			// Positions 3, 4 and 5 go to data1, data5 and data4.
			if (vals.length > 3) ent.vals.put("data1", Base64Decoder.decode(vals[3],"utf-8"));
			if (vals.length > 4) ent.vals.put("data5", Base64Decoder.decode(vals[4],"utf-8"));
			if (vals.length > 5) ent.vals.put("data4", Base64Decoder.decode(vals[5],"utf-8"));
			break;
		case Contact.ENTITY_RELATION:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			if (vals.length > 3) ent.vals.put("data1", Base64Decoder.decode(vals[3],"utf-8"));
			break;
		case Contact.ENTITY_ADDRESS:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			// Positions 3 to 7 fill data10, data8, data7, data4 and data9 in that order.
			if (vals.length > 3) ent.vals.put("data10", Base64Decoder.decode(vals[3],"utf-8"));
			if (vals.length > 4) ent.vals.put("data8", Base64Decoder.decode(vals[4],"utf-8"));
			if (vals.length > 5) ent.vals.put("data7", Base64Decoder.decode(vals[5],"utf-8"));
			if (vals.length > 6) ent.vals.put("data4", Base64Decoder.decode(vals[6],"utf-8"));
			if (vals.length > 7) ent.vals.put("data9", Base64Decoder.decode(vals[7],"utf-8"));
			break;
		case Contact.ENTITY_WEBSITE:
			if (vals.length > 1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[1]));// type
			if (vals.length > 2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[2],"utf-8"));// label
				if (!"".equals(vals[2])) ent.vals.put("data2", CommonDataKinds.BaseTypes.TYPE_CUSTOM);
			}
			if (vals.length > 3) ent.vals.put("data1", Base64Decoder.decode(vals[3],"utf-8"));
			break;
		// Unknown kinds leave ent untouched.
		default:
			break;
		}
	}
}
