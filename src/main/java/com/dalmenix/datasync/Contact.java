/*
 * Holds one contact as lists of data rows grouped by entity type. Helpers map an entity type to
 * its ContactsContract data mime type, build a display name from the structured-name row, and
 * convert between a plain day string and an ISO-style timestamp. Each Entity keeps a row's columns
 * in vals and extra values in extVals, and its typed getters read vals first and fall back to
 * extVals. EntityMap creates an empty EntityList the first time a type is asked for, so reads of
 * entities never see null.
 */
package com.dalmenix.datasync;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class Contact {
    public static final String FIELD_GROUP_NAME = "GroupName";
    public static final String FIELD_PHOTO_HASH = "PhotoHash";

    public static final int IM_PROTOCOL_FIELD_ID = 99;

    public long contactId;
    public long nameRawContactId;
    /**
     * Keyed by the ENTITY_ constants below.
     */
    public EntityMap entities = new EntityMap();

    /**
     * One data row; the constructor stores raw_contact_id and _id in vals, which rawContactId()
     * and _id() unbox, so removing either key would make those calls throw.
     */
    public static class Entity {
        public ContentValues vals = new ContentValues();
        public ContentValues extVals = new ContentValues();

        public Entity(long rawContactId, long _id) {
            vals.put("raw_contact_id", rawContactId);
            vals.put("_id", _id);
        }

        public long rawContactId() {
            return vals.getAsLong("raw_contact_id");
        }

        public long _id() {
            return vals.getAsLong("_id");
        }

        public Object get(String field) {
            // The fallback depends on containsKey, not on the value: a key present in vals with a
            // null value returns null without consulting extVals.
            return vals.containsKey(field) ? vals.get(field) : extVals.get(field);
        }

        public int getAsInteger(String field) {
            Integer v = (vals.containsKey(field) ? vals.getAsInteger(field) : extVals.getAsInteger(field));
            // A missing or null field reads as 0, as in getAsLong; getAsString gives "" and
            // getAsByteArray an empty array, so callers need no null checks.
            return v == null ? 0 : v.intValue();
        }

        public long getAsLong(String field) {
            Long v = vals.containsKey(field) ? vals.getAsLong(field) : extVals.getAsLong(field);
            return v == null ? 0 : v.longValue();
        }

        public String getAsString(String field) {
            String s = vals.containsKey(field) ? vals.getAsString(field) : extVals.getAsString(field);
            return s == null ? "" : s;
        }

        public byte[] getAsByteArray(String field) {
            byte[] b = vals.containsKey(field) ? vals.getAsByteArray(field) : extVals.getAsByteArray(field);
            return b == null ? new byte[0] : b;
        }
    }

    /**
     * Entity types numbered 1 to 13; EntityName maps each to a mime type.
     */
    public static final int ENTITY_NAME = 1;
    public static final int ENTITY_PHOTO = 2;
    public static final int ENTITY_PHONE = 3;
    public static final int ENTITY_EMAIL = 4;
    public static final int ENTITY_NICKNAME = 5;
    public static final int ENTITY_EVENT = 6;
    public static final int ENTITY_GROUP = 7;
    public static final int ENTITY_IM = 8;
    public static final int ENTITY_NOTE = 9;
    public static final int ENTITY_ORG = 10;
    public static final int ENTITY_RELATION = 11;
    public static final int ENTITY_ADDRESS = 12;
    public static final int ENTITY_WEBSITE = 13;

    /* mime type of the data rows for an entity type */
    public static String EntityName(int entType) {
        String entityName;

        switch (entType) {
            case ENTITY_NAME:
                entityName = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_PHOTO:
                entityName = CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_PHONE:
                entityName = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_EMAIL:
                entityName = CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_NICKNAME:
                entityName = CommonDataKinds.Nickname.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_EVENT:
                entityName = CommonDataKinds.Event.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_GROUP:
                entityName = CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_IM:
                entityName = CommonDataKinds.Im.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_NOTE:
                entityName = CommonDataKinds.Note.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_ORG:
                entityName = CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_RELATION:
                entityName = CommonDataKinds.Relation.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_ADDRESS:
                entityName = CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
                break;
            case ENTITY_WEBSITE:
                entityName = CommonDataKinds.Website.CONTENT_ITEM_TYPE;
                break;
            default:
                // Any number outside 1 to 13 yields an empty string.
                entityName = "";
                break;
        }

        return entityName;
    }

    public class EntityList extends LinkedList<Entity> {
        private static final long serialVersionUID = -8693580745858984061L;
    }

    /* creates an empty list on first access to an entity type */
    public class EntityMap extends SparseArray<EntityList> {
        @Override
        public EntityList get(int entType) {
            EntityList entlist = super.get(entType);
            if (entlist == null) {
                put(entType, new EntityList());
                entlist = super.get(entType);
            }

            return entlist;
        }
    }

    public String displayName() {
        String name;
        // data4: prefix, data2: given name, data5: middle name, data3: family name, data6: suffix
        EntityList lt = entities.get(ENTITY_NAME);
        // No name row gives an empty name; otherwise only the first name row is used.
        if (lt.size() == 0) {
            name = "";
        } else {
            Entity ent = lt.get(0);
            String namePrefix = ent.getAsString("data4");
            String givenName = ent.getAsString("data2");
            String middleName = ent.getAsString("data5");
            String lastName = ent.getAsString("data3");
            String nameSuffix = ent.getAsString("data6");
            StringBuilder fname = new StringBuilder();
            // Each non-empty part is appended with its separator and the result trimmed: prefix
            // Dr, given Ann, family Lee and suffix Jr give "Dr Ann Lee, Jr", while given Ann alone
            // gives "Ann" once the leading space is trimmed.
            if (!"".equals(namePrefix))
                fname.append(namePrefix);
            if (!"".equals(givenName))
                fname.append(" " + givenName);
            if (!"".equals(middleName))
                fname.append(" " + middleName);
            if (!"".equals(lastName))
                fname.append(" " + lastName);
            if (!"".equals(nameSuffix))
                fname.append(", " + nameSuffix);
            name = fname.toString().trim();
        }

        return name;
    }

    public Contact(long contactId, long nameRawContactId) {
        this.contactId = contactId;
        this.nameRawContactId = nameRawContactId;
    }

    // yyyy-MM-dd to yyyy-MM-dd'T'HH:mm:ssZ, or "" if it can not be parsed
    public static String getISODate(String dateText) {
        Date date = null;
        try {
            // Parsed in the default zone, so the day becomes its local midnight and is formatted
            // with that zone's numeric offset such as +0000; an unparseable string leaves date
            // null and yields "".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            date = sdf.parse(dateText);
        } catch (ParseException e) {
        }
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            return sdf.format(date);
        }
    }

    // parses yyyy-MM-dd'T'HH:mm:ssZ, or null if it can not be parsed
    public static Date fromISODate(String isoDate) {
        // The Z pattern accepts a numeric offset like +0100, so strings produced by getISODate
        // parse back.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Date date = null;
        try {
            date = f.parse(isoDate);
        } catch (ParseException e) {
        }
        return date;
    }
}
