/*
 * Maps User objects to the 14-column "USER" table. createTable and dropTable manage the schema,
 * and bindValues writes an entity into a prepared statement. The two readEntity methods read a
 * cursor row back, either into a new User or into an existing one. Property ordinals, statement
 * bind positions and cursor offsets all follow the same column order, so adding or reordering a
 * column means changing all of them together.
 */
package com.yzq.rent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER", in greenDAO's generated form for {@link User}.
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The int id maps to the "_id" INTEGER PRIMARY KEY column, and its ordinal 0 is the first
         * cursor column.
         */
        public final static Property Id = new Property(0, int.class, "id", true, "_id");
        public final static Property Created = new Property(1, String.class, "created", false, "CREATED");
        public final static Property Updated = new Property(2, String.class, "updated", false, "UPDATED");
        public final static Property Phone = new Property(3, String.class, "phone", false, "PHONE");
        public final static Property Username = new Property(4, String.class, "username", false, "USERNAME");
        public final static Property Real_name = new Property(5, String.class, "real_name", false, "REAL_NAME");
        public final static Property Portrait_url = new Property(6, String.class, "portrait_url", false, "PORTRAIT_URL");
        public final static Property Identity_verified = new Property(7, boolean.class, "identity_verified", false, "IDENTITY_VERIFIED");
        public final static Property Is_blocked = new Property(8, boolean.class, "is_blocked", false, "IS_BLOCKED");
        public final static Property Bike_deposit = new Property(9, double.class, "bike_deposit", false, "BIKE_DEPOSIT");
        public final static Property Battery_deposit = new Property(10, double.class, "battery_deposit", false, "BATTERY_DEPOSIT");
        public final static Property Group_id = new Property(11, int.class, "group_id", false, "GROUP_ID");
        public final static Property Device_token = new Property(12, String.class, "device_token", false, "DEVICE_TOKEN");
        public final static Property Push_enable = new Property(13, boolean.class, "push_enable", false, "PUSH_ENABLE");
    }


    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Boolean fields are stored as INTEGER NOT NULL and the deposits as REAL NOT NULL, because
        // their Java types are primitives. String fields are nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"CREATED\" TEXT," + // 1: created
                "\"UPDATED\" TEXT," + // 2: updated
                "\"PHONE\" TEXT," + // 3: phone
                "\"USERNAME\" TEXT," + // 4: username
                "\"REAL_NAME\" TEXT," + // 5: real_name
                "\"PORTRAIT_URL\" TEXT," + // 6: portrait_url
                "\"IDENTITY_VERIFIED\" INTEGER NOT NULL ," + // 7: identity_verified
                "\"IS_BLOCKED\" INTEGER NOT NULL ," + // 8: is_blocked
                "\"BIKE_DEPOSIT\" REAL NOT NULL ," + // 9: bike_deposit
                "\"BATTERY_DEPOSIT\" REAL NOT NULL ," + // 10: battery_deposit
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 11: group_id
                "\"DEVICE_TOKEN\" TEXT," + // 12: device_token
                "\"PUSH_ENABLE\" INTEGER NOT NULL );"); // 13: push_enable
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // Clearing first makes every string the entity leaves unbound go in as NULL, instead of
        // keeping a value from the last entity bound to this statement.
        stmt.clearBindings();
        // Bind positions are 1-based, so each one is its property ordinal plus one. The id is
        // always bound, so a row takes the entity's id, including 0 on a new User, and not one
        // SQLite would assign.
        stmt.bindLong(1, entity.getId());

        String created = entity.getCreated();
        if (created != null) {
            // A null string is simply not bound, and after clearBindings that column gets NULL.
            stmt.bindString(2, created);
        }

        String updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindString(3, updated);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(4, phone);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(5, username);
        }

        String real_name = entity.getReal_name();
        if (real_name != null) {
            stmt.bindString(6, real_name);
        }

        String portrait_url = entity.getPortrait_url();
        if (portrait_url != null) {
            stmt.bindString(7, portrait_url);
        }
        // Booleans are stored as 1 or 0 to match the INTEGER column. readEntity turns any non-zero
        // value back into true.
        stmt.bindLong(8, entity.getIdentity_verified() ? 1L: 0L);
        stmt.bindLong(9, entity.getIs_blocked() ? 1L: 0L);
        stmt.bindDouble(10, entity.getBike_deposit());
        stmt.bindDouble(11, entity.getBattery_deposit());
        // The int group id is widened to long for binding.
        stmt.bindLong(12, entity.getGroup_id());

        String device_token = entity.getDevice_token();
        if (device_token != null) {
            stmt.bindString(13, device_token);
        }
        stmt.bindLong(14, entity.getPush_enable() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        // Wraps the raw SQLite statement so both statement types share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's part of the row. offset lets the entity's
        // columns start later in a joined row.
        return cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Constructor arguments must follow the column order of createTable. For example, offset +
        // 9 is bike_deposit because BIKE_DEPOSIT is the tenth column.
        User entity = new User( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // created
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // updated
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // phone
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // real_name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // portrait_url
            cursor.getShort(offset + 7) != 0, // identity_verified
            cursor.getShort(offset + 8) != 0, // is_blocked
            cursor.getDouble(offset + 9), // bike_deposit
            cursor.getDouble(offset + 10), // battery_deposit
            cursor.getInt(offset + 11), // group_id
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // device_token
            cursor.getShort(offset + 13) != 0 // push_enable
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Fills an existing User in place with the same column mapping as the constructor version,
        // for refreshing an object already in use.
        entity.setId(cursor.getInt(offset + 0));
        entity.setCreated(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUpdated(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPhone(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUsername(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setReal_name(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPortrait_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIdentity_verified(cursor.getShort(offset + 7) != 0);
        entity.setIs_blocked(cursor.getShort(offset + 8) != 0);
        entity.setBike_deposit(cursor.getDouble(offset + 9));
        entity.setBattery_deposit(cursor.getDouble(offset + 10));
        entity.setGroup_id(cursor.getInt(offset + 11));
        entity.setDevice_token(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPush_enable(cursor.getShort(offset + 13) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        // The row id is narrowed with an int cast to fit the int id field. The full long is still
        // returned as the key.
        entity.setId((int) rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
        if(entity != null) {
            // The int id is widened to a Long key. Only a null entity yields a null key.
            return (long) entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(User entity) {
        // Always throws, so any greenDAO operation that asks whether a User has a key fails with
        // this exception.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO run UPDATE statements for User rows and refresh entities in place.
        return true;
    }

}
