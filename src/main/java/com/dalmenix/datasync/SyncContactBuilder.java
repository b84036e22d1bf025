/*
 * Turns contact entities into the comma-separated text records used for sync, and maps contact
 * sub-type codes to names and back. The sub-type table is keyed by mimetype uid times 100 plus the
 * sub-type, so key 302 means uid 3, sub-type 2, named mobile. entSubTypeStr reads that table
 * directly, while entSubType builds a reverse map from it on first use. entitySyncString starts
 * each record with the type, contact, raw contact and entity ids, then appends fields chosen by
 * the entity type.
 */
package com.dalmenix.datasync;

import android.util.SparseArray;

import com.shcandroid.base64.Base64Encoder;

import java.util.HashMap;

public final class SyncContactBuilder {
	/**
	 * Every sub-type here is below 100, so dividing a key by 100 recovers both parts, for example
	 * 9900 gives uid 99, sub-type 0. A name may repeat across uids, as other does under uids 3 and
	 * 4.
	 */
	private final static SparseArray<String> entSubTypeStrMap = new SparseArray<String>();
	static {
		entSubTypeStrMap.put(301, "home");
		entSubTypeStrMap.put(302, "mobile");
		entSubTypeStrMap.put(303, "work");
		entSubTypeStrMap.put(304, "work fax");
		entSubTypeStrMap.put(305, "home fax");
		entSubTypeStrMap.put(306, "pager");
		entSubTypeStrMap.put(307, "other");
		entSubTypeStrMap.put(308, "callback");
		entSubTypeStrMap.put(309, "car");
		entSubTypeStrMap.put(310, "company main");
		entSubTypeStrMap.put(311, "isdn");
		entSubTypeStrMap.put(312, "main");
		entSubTypeStrMap.put(313, "other fax");
		entSubTypeStrMap.put(314, "radio");
		entSubTypeStrMap.put(315, "telex");
		entSubTypeStrMap.put(316, "ttytdd");
		entSubTypeStrMap.put(317, "work mobile");
		entSubTypeStrMap.put(318, "work pager");
		entSubTypeStrMap.put(319, "assistant");
		entSubTypeStrMap.put(320, "mms");

		entSubTypeStrMap.put(401, "home");
		entSubTypeStrMap.put(402, "work");
		entSubTypeStrMap.put(403, "other");
		entSubTypeStrMap.put(404, "mobile");

		entSubTypeStrMap.put(1201, "home");
		entSubTypeStrMap.put(1202, "work");
		entSubTypeStrMap.put(1203, "other");

		entSubTypeStrMap.put(1001, "work");
		entSubTypeStrMap.put(1002, "other");

		entSubTypeStrMap.put(501, "default");
		entSubTypeStrMap.put(502, "other");
		entSubTypeStrMap.put(504, "short");
		entSubTypeStrMap.put(505, "init");

		entSubTypeStrMap.put(601, "anniversary");
		entSubTypeStrMap.put(603, "birthday");
		entSubTypeStrMap.put(602, "other");

		entSubTypeStrMap.put(801, "home");
		entSubTypeStrMap.put(802, "work");
		entSubTypeStrMap.put(803, "other");

		entSubTypeStrMap.put(9900, "aim");
		entSubTypeStrMap.put(9901, "msn");
		entSubTypeStrMap.put(9902, "yahoo");
		entSubTypeStrMap.put(9903, "skype");
		entSubTypeStrMap.put(9904, "qq");
		entSubTypeStrMap.put(9905, "googletalk");
		entSubTypeStrMap.put(9906, "icq");
		entSubTypeStrMap.put(9907, "jabber");
		entSubTypeStrMap.put(9908, "netmeeting");

		entSubTypeStrMap.put(1301, "homepage");
		entSubTypeStrMap.put(1302, "blog");
		entSubTypeStrMap.put(1303, "profile");
		entSubTypeStrMap.put(1304, "home");
		entSubTypeStrMap.put(1305, "work");
		entSubTypeStrMap.put(1306, "ftp");
		entSubTypeStrMap.put(1307, "other");

		entSubTypeStrMap.put(1101, "assistant");
		entSubTypeStrMap.put(1102, "brother");
		entSubTypeStrMap.put(1103, "child");
		entSubTypeStrMap.put(1104, "dom partner");
		entSubTypeStrMap.put(1105, "father");
		entSubTypeStrMap.put(1106, "friend");
		entSubTypeStrMap.put(1107, "manager");
		entSubTypeStrMap.put(1108, "mother");
		entSubTypeStrMap.put(1109, "parnet");
		entSubTypeStrMap.put(1110, "partner");
		entSubTypeStrMap.put(1111, "refby");
		entSubTypeStrMap.put(1112, "relative");
		entSubTypeStrMap.put(1113, "sister");
		entSubTypeStrMap.put(1114, "spouse");
	}
	
	/**
	 * Reverse of entSubTypeStrMap, keyed as "uid/name"; it stays empty until entSubType first
	 * fills it.
	 */
	private final static HashMap<String, Integer> entSubTypeMap = new HashMap<String, Integer>();
	
	/**
	 * Unknown combinations yield an empty string: uid 3 with sub-type 21 looks up 321, which has
	 * no entry.
	 */
	public static String entSubTypeStr(int mimetypeUid, int subType) {
		return entSubTypeStrMap.get(mimetypeUid * 100 + subType, "");
	}
	
	/**
	 * On first use, fills the reverse map from the forward table by splitting each key by 100, so
	 * 1106 becomes "11/friend" mapped to 6. A name not listed for that uid returns 0.
	 */
	public static int entSubType(int mimetypeUid, String subTypeName) {
		if (entSubTypeMap.isEmpty()) {
			for (int i = 0; i < entSubTypeStrMap.size(); ++i) {
				int k = entSubTypeStrMap.keyAt(i);
				String v = entSubTypeStrMap.valueAt(i);
				entSubTypeMap.put(String.format("%d/%s", k / 100, v), k % 100);
			}
		}
		String key = String.format("%d/%s", mimetypeUid, subTypeName);
		return entSubTypeMap.containsKey(key) ? entSubTypeMap.get(key) : 0;
	}
	
	/**
	 * Base64 output has no commas, so an encoded value cannot break the comma-separated record.
	 */
	public static final String formatValue(String val) {
		return Base64Encoder.encode(val, "utf-8");
	}
	
	private static final String entStringPro(Contact.Entity ent, String pro) {
		return formatValue(ent.getAsString(pro));
	}

	public static String entitySyncString(int entType, long contactId,
			Contact.Entity ent) {
		
		// The header joins four ids with slashes, for example 5/12/30/77, and the fields that
		// follow are separated by commas.
		final StringBuilder builder = new StringBuilder(String.format("%d/%d/%d/%d", entType,
				contactId, ent.rawContactId(), ent._id()));

		// An entity type not listed here appends nothing, so its record is the header alone.
		switch (entType) {
		case Contact.ENTITY_NAME:
			// Name fields go out in data4, data2, data5, data3, data6 order rather than column
			// order; keep this order, because fields are known only by position.
			builder.append(String.format(",%s,%s,%s,%s,%s", 
					entStringPro(ent, "data4"), 
					entStringPro(ent, "data2"), 
					entStringPro(ent, "data5"), 
					entStringPro(ent, "data3"), 
					entStringPro(ent, "data6")));
			break;
		case Contact.ENTITY_PHOTO:
			builder.append(String.format(",%s", 
					Base64Encoder.encode(ent.getAsByteArray("data15"))));
			break;
		case Contact.ENTITY_PHONE:
			// Typed entities send the sub-type name first (empty if it is not mapped), then the
			// encoded data3 and data1.
			builder.append(String.format(",%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entStringPro(ent, "data1")));
			break;
		case Contact.ENTITY_EMAIL:
			builder.append(String.format(",%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entStringPro(ent, "data1")));
			break;
		case Contact.ENTITY_NICKNAME:
			builder.append(String.format(",%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entStringPro(ent, "data1")));
			break;
		case Contact.ENTITY_EVENT:
			builder.append(String.format(",%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					ent.getAsString("data1")));
			break;
		case Contact.ENTITY_GROUP:
			builder.append(String.format(",%s", 
					entStringPro(ent, Contact.FIELD_GROUP_NAME)));
			break;
		case Contact.ENTITY_IM:
			builder.append(String.format(",%s,%s,%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entSubTypeStr(Contact.IM_PROTOCOL_FIELD_ID, ent.getAsInteger("data5")),
					entStringPro(ent, "data6"),
					entStringPro(ent, "data1")));
			break;
		case Contact.ENTITY_NOTE:
			builder.append(String.format(",%s", 
					entStringPro(ent, "data1")));
			break;
		case Contact.ENTITY_ORG:
			builder.append(String.format(",%s,%s,%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entStringPro(ent, "data1"),
					entStringPro(ent, "data5"),
					entStringPro(ent, "data4")));
			break;
		case Contact.ENTITY_RELATION:
			builder.append(String.format(",%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entStringPro(ent, "data1")));
			break;
		case Contact.ENTITY_ADDRESS:
			// Seven address fields: the sub-type name and data3, then data10, data8, data7, data4
			// and data9 in that order.
			builder.append(String.format(",%s,%s,%s,%s,%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entStringPro(ent, "data10"),
					entStringPro(ent, "data8"),
					entStringPro(ent, "data7"),
					entStringPro(ent, "data4"),
					entStringPro(ent, "data9")));
			break;
		case Contact.ENTITY_WEBSITE:
			builder.append(String.format(",%s,%s,%s", 
					entSubTypeStr(entType, ent.getAsInteger("data2")),
					entStringPro(ent, "data3"),
					entStringPro(ent, "data1")));
			break;
		}
		
		return builder.toString();
	}

}
