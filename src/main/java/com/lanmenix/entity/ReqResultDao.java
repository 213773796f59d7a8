/*
 * Keeps ReqResult rows in a two-column TEXT table keyed by a caller-set name. bindValues writes
 * name at index 1 and result at index 2. The readEntity overloads read them back from offset and
 * offset + 1. With no generated key, the row id from an insert is ignored and the entity's own
 * name stays its identity.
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
 * Maps ReqResult to REQ_RESULT. The key is the request's name; the last raw reply of each request is kept.
 */
public class ReqResultDao extends AbstractDao<ReqResult, String> {
    /**
     * Matches the quoted name in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "REQ_RESULT";

    public static class Properties {
        /**
         * Ordinals 0..1 match the createTable column order and the readEntity offsets, and are one
         * less than the bind indexes.
         */
        public final static Property Name = new Property(0, String.class, "name", true, "NAME");
        /**
         * The ordinal is 1 and it is not the primary key; RESULT may hold NULL.
         */
        public final static Property Result = new Property(1, String.class, "result", false, "RESULT");
    }

    /**
     * This constructor takes no session, so the DAO can be built outside a DaoSession.
     */
    public ReqResultDao(DaoConfig config) {
        super(config);
    }

    public ReqResultDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true makes a repeat call harmless when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        // NAME is TEXT PRIMARY KEY NOT NULL, so a ReqResult without a name cannot be inserted.
        db.execSQL("CREATE TABLE " + constraint + "\"REQ_RESULT\" (" + //
                "\"NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: name
                "\"RESULT\" TEXT);"); // 1: result
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, a missing table makes SQLite raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REQ_RESULT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ReqResult entity) {
        // Clearing first stops a reused statement from keeping the previous row's value for a
        // field that is null now.
        stmt.clearBindings();

        // Bind indexes are 1-based, one more than the Properties ordinals.
        String Name = entity.getName();
        if (Name != null) {
            stmt.bindString(1, Name);
        }

        String Result = entity.getResult();
        if (Result != null) {
            stmt.bindString(2, Result);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ReqResult entity) {
        // Mirrors the DatabaseStatement overload for the SQLiteStatement path; a column change
        // must go into both.
        stmt.clearBindings();

        String Name = entity.getName();
        if (Name != null) {
            stmt.bindString(1, Name);
        }

        String Result = entity.getResult();
        if (Result != null) {
            stmt.bindString(2, Result);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key column at the given offset, which is nonzero when the entity's columns
        // follow others in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ReqResult readEntity(Cursor cursor, int offset) {
        // Arguments go in column order: name, then result.
        ReqResult entity = new ReqResult( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // name
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // result
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ReqResult entity, int offset) {
        // Fills an existing ReqResult in place instead of creating a new one.
        entity.setName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setResult(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ReqResult entity, long rowId) {
        // The key is assigned by the caller, so the SQLite rowId is not used.
        return entity.getName();
    }

    /** @inheritdoc */
    @Override
    public String getKey(ReqResult entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ReqResult entity) {
        // Reports whether a name is set, which greenDAO uses to decide if key-based calls are
        // possible.
        return entity.getName() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update and refresh for this entity.
        return true;
    }
}
