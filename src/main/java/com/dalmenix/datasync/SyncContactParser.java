package com.dalmenix.datasync;

import com.shcandroid.base64.Base64Decoder;
import com.shcandroid.security.Security;

public final class SyncContactParser {
	public static void fillEntityInfo(String[] vals, GroupMgr mgr,
			int entTypeId, Contact.Entity ent) throws Exception {
		switch (entTypeId) {
		case 1:
			if (vals.length > 0x1) ent.vals.put("data4", Base64Decoder.decode(vals[0x1],"utf-8"));
			if (vals.length > 0x2) ent.vals.put("data2", Base64Decoder.decode(vals[0x2],"utf-8"));
			if (vals.length > 0x3) ent.vals.put("data5", Base64Decoder.decode(vals[0x3],"utf-8"));
			if (vals.length > 0x4) ent.vals.put("data3", Base64Decoder.decode(vals[0x4],"utf-8"));
			if (vals.length > 0x5) ent.vals.put("data6", Base64Decoder.decode(vals[0x5],"utf-8"));
			break;
		case 2:
			if (vals.length > 0x1) {
				byte[] buf = Base64Decoder.decode(vals[0x1]);
				if (buf != null) {
					ent.vals.put("data15", buf);
					ent.extVals.put("PhotoHash", Security.encodeMD5(buf));
				}
			}
			break;
		case 3:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				// a label means a custom type
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data1", Base64Decoder.decode(vals[0x3],"utf-8"));
			break;
		case 4:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data1", Base64Decoder.decode(vals[0x3],"utf-8"));
			break;
		case 5:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data1", Base64Decoder.decode(vals[0x3],"utf-8"));
			break;
		case 6:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			// stored as received, not base64 decoded
			if (vals.length > 0x3) ent.vals.put("data1", vals[0x3]);
			break;
		case 7:
			if (vals.length > 0x1) {
				String grp = Base64Decoder.decode(vals[0x1],"utf-8");
				ent.extVals.put("GroupName", grp);
				// find the group by name or create a new one
				long grpid = mgr.getGroupIdOrAdd(grp);
				if (grpid <= 0) throw new Exception(String.format("can not find and create group %s", grp));				
				ent.vals.put("data1", grpid);// groupId
			} else
				throw new Exception("invalid group entity, no group name");
			break;
		case 8:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data5", SyncContactBuilder.entSubType(99, vals[0x3]));// protocol
			if (vals.length > 0x4) {
				ent.vals.put("data6", Base64Decoder.decode(vals[0x4],"utf-8"));// custom protocol
				if (!"".equals(vals[0x4])) ent.vals.put("data5", -1);
			}
			if (vals.length > 0x5) ent.vals.put("data1", Base64Decoder.decode(vals[0x5],"utf-8"));
			break;
		case 9:
			if (vals.length > 0x1) ent.vals.put("data1", Base64Decoder.decode(vals[0x1],"utf-8"));
			break;
		case 10:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data1", Base64Decoder.decode(vals[0x3],"utf-8"));
			if (vals.length > 0x4) ent.vals.put("data5", Base64Decoder.decode(vals[0x4],"utf-8"));
			if (vals.length > 0x5) ent.vals.put("data4", Base64Decoder.decode(vals[0x5],"utf-8"));
			break;
		case 11:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data1", Base64Decoder.decode(vals[0x3],"utf-8"));
			break;
		case 12:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data10", Base64Decoder.decode(vals[0x3],"utf-8"));
			if (vals.length > 0x4) ent.vals.put("data8", Base64Decoder.decode(vals[0x4],"utf-8"));
			if (vals.length > 0x5) ent.vals.put("data7", Base64Decoder.decode(vals[0x5],"utf-8"));
			if (vals.length > 0x6) ent.vals.put("data4", Base64Decoder.decode(vals[0x6],"utf-8"));
			if (vals.length > 0x7) ent.vals.put("data9", Base64Decoder.decode(vals[0x7],"utf-8"));
			break;
		case 13:
			if (vals.length > 0x1) ent.vals.put("data2", SyncContactBuilder.entSubType(entTypeId, vals[0x1]));// type
			if (vals.length > 0x2) {
				ent.vals.put("data3", Base64Decoder.decode(vals[0x2],"utf-8"));// label
				if (!"".equals(vals[0x2])) ent.vals.put("data2", 0);
			}
			if (vals.length > 0x3) ent.vals.put("data1", Base64Decoder.decode(vals[0x3],"utf-8"));
			break;
		default:
			break;
		}
	}
}
