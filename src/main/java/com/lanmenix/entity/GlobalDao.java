/*
 * Stores string-keyed Global values in a two-column TEXT table. Writes bind the key at index 1 and
 * the value at index 2. Reads take the same two columns starting at a cursor offset. Because the
 * key is never generated, an insert leaves the entity's key as it was, and hasKey only reports
 * whether one is set.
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
 * Maps Global to GLOBAL. The key is globalKey, set by the caller.
 */
public class GlobalDao extends AbstractDao<Global, String> {
    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "GLOBAL";

    public static class Properties {
        /**
         * Ordinals 0..1 match the createTable column order and the readEntity offsets, and are one
         * less than the bind indexes.
         */
        public final static Property GlobalKey = new Property(0, String.class, "globalKey", true, "GLOBAL_KEY");
        /**
         * Property arguments are ordinal, type, property name, primary-key flag and column name.
         * The value column is nullable.
         */
        public final static Property GlobalValue = new Property(1, String.class, "globalValue", false, "GLOBAL_VALUE");
    }

    /**
     * This form has no session, for use outside a DaoSession.
     */
    public GlobalDao(DaoConfig config) {
        super(config);
    }

    public GlobalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, creating a table that already exists does nothing instead of raising
        // an SQLite error.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        // Because the key column is NOT NULL, an entity with a null key fails on insert.
        db.execSQL("CREATE TABLE " + constraint + "\"GLOBAL\" (" + //
                "\"GLOBAL_KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: globalKey
                "\"GLOBAL_VALUE\" TEXT);"); // 1: globalValue
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is absent makes SQLite raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GLOBAL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Global entity) {
        // The statement is reused between rows, so old bindings are cleared. A null field is then
        // simply skipped and stored as NULL.
        stmt.clearBindings();

        String GlobalKey = entity.getGlobalKey();
        if (GlobalKey != null) {
            stmt.bindString(1, GlobalKey);
        }

        String GlobalValue = entity.getGlobalValue();
        if (GlobalValue != null) {
            stmt.bindString(2, GlobalValue);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Global entity) {
        // This is the same binding for the plain SQLiteStatement path; both overloads must stay in
        // step with the column order.
        stmt.clearBindings();

        String GlobalKey = entity.getGlobalKey();
        if (GlobalKey != null) {
            stmt.bindString(1, GlobalKey);
        }

        String GlobalValue = entity.getGlobalValue();
        if (GlobalValue != null) {
            stmt.bindString(2, GlobalValue);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, which is nonzero when other
        // columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Global readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order: key, then value.
        Global entity = new Global( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // globalKey
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // globalValue
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Global entity, int offset) {
        // Overwrites both fields of an existing instance, as when refreshing it from the database.
        entity.setGlobalKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGlobalValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Global entity, long rowId) {
        // The key is assigned by the caller, so the SQLite rowId is not used.
        return entity.getGlobalKey();
    }

    /** @inheritdoc */
    @Override
    public String getKey(Global entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getGlobalKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Global entity) {
        // Tells greenDAO whether the entity carries a key, which it checks before key-based
        // operations.
        return entity.getGlobalKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update and refresh on loaded entities.
        return true;
    }
}
