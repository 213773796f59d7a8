/*
 * Persists UserData pairs in a two-column TEXT table keyed by the caller-given key. Writes bind
 * key at index 1 and value at index 2. Reads take columns offset and offset + 1. Since the key is
 * never generated, updateKeyAfterInsert keeps the entity's own key, and hasKey just checks that it
 * is set.
 */
package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps UserData to USER_DATA. The key is the account number followed by the setting's name.
 */
public class UserDataDao extends AbstractDao<UserData, String> {
    /**
     * Same string as the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "USER_DATA";

    public static class Properties {
        /**
         * Ordinals 0..1 match the createTable column order and the readEntity offsets, and are one
         * less than the bind indexes.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        /**
         * The value column has ordinal 1, is not a key, and accepts NULL.
         */
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
    }

    /**
     * This form has no session, for building the DAO without a DaoSession.
     */
    public UserDataDao(DaoConfig config) {
        super(config);
    }

    public UserDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as is instead of causing an SQLite
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        // KEY is a non-null primary key, so inserting UserData without a key fails.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_DATA\" (" + //
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"VALUE\" TEXT);"); // 1: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping an absent table errors unless ifExists is true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_DATA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, UserData entity) {
        // The statement is reused, so earlier bindings are cleared; a null field is then left
        // unbound and stored as NULL.
        stmt.clearBindings();

        // Index 1 is the KEY column and index 2 is VALUE, following the ordinals plus one.
        String Key = entity.getKey();
        if (Key != null) {
            stmt.bindString(1, Key);
        }

        String Value = entity.getValue();
        if (Value != null) {
            stmt.bindString(2, Value);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserData entity) {
        // The SQLiteStatement twin of the method above; the two must bind identically.
        stmt.clearBindings();

        String Key = entity.getKey();
        if (Key != null) {
            stmt.bindString(1, Key);
        }

        String Value = entity.getValue();
        if (Value != null) {
            stmt.bindString(2, Value);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset marks the first of this entity's columns in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public UserData readEntity(Cursor cursor, int offset) {
        // Arguments follow column order: key, then value.
        UserData entity = new UserData( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // value
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserData entity, int offset) {
        // Updates an existing instance in place, as a refresh does.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(UserData entity, long rowId) {
        // The key is assigned by the caller, so the SQLite rowId is not used.
        return entity.getKey();
    }

    /** @inheritdoc */
    @Override
    public String getKey(UserData entity) {
        // Null in, null out, with no exception.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(UserData entity) {
        // greenDAO checks this before operations that need the entity's key.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets loaded UserData entities be updated and refreshed.
        return true;
    }
}
