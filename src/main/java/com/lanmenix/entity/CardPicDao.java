/*
 * Maps CardPic objects to the CARD_PIC table for greenDAO, with picId as the text primary key.
 * Statement binding and cursor reading both follow the column order picId, Pic, PicVersion set by
 * Properties and createTable, and the two bindValues overloads must stay identical. Its PIC_ID and
 * PIC column names also appear in ADVICE_PIC, but its rows live only in CARD_PIC.
 */
package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CardPicDao extends AbstractDao<CardPic, String> {
    public static final String TABLENAME = "CARD_PIC";

    public static class Properties {
        /**
         * Ordinal 0 marks the key column; the property name picId is lower-case like the entity
         * field.
         */
        public final static Property PicId = new Property(0, String.class, "picId", true, "PIC_ID");
        public final static Property Pic = new Property(1, String.class, "Pic", false, "PIC");
        public final static Property PicVersion = new Property(2, String.class, "PicVersion", false, "PIC_VERSION");
    }

    public CardPicDao(DaoConfig config) {
        super(config);
    }

    public CardPicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists decides between silently keeping an existing table and failing on it.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CARD_PIC\" (" + //
                "\"PIC_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: picId
                "\"PIC\" TEXT," + // 1: Pic
                "\"PIC_VERSION\" TEXT);"); // 2: PicVersion
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARD_PIC\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CardPic entity) {
        // Starts from all-NULL parameters, so a null field skipped below is inserted as NULL
        // rather than left over from a prior bind.
        stmt.clearBindings();

        String PicId = entity.getPicId();
        if (PicId != null) {
            stmt.bindString(1, PicId);
        }

        String Pic =  entity.getPic();
        if (Pic != null) {
            stmt.bindString(2, Pic);
        }

        String PicVersion = entity.getPicVersion();
        if (PicVersion != null) {
            // Ordinal 2 maps to parameter 3 because statement indexes start at 1.
            stmt.bindString(3, PicVersion);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CardPic entity) {
        stmt.clearBindings();
        String PicId = entity.getPicId();
        if (PicId != null) {
            stmt.bindString(1, PicId);
        }

        String Pic =  entity.getPic();
        if (Pic != null) {
            stmt.bindString(2,Pic);
        }

        String PicVersion = entity.getPicVersion();
        if (PicVersion != null) {
            stmt.bindString(3,PicVersion);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; it is 0 for a plain query
        // on this table.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    //读取到CardPic对象
    @Override
    public CardPic readEntity(Cursor cursor, int offset) {
        // For offset 0 the fields come from columns 0, 1 and 2 in constructor order; a NULL column
        // becomes a null field.
        CardPic entity = new CardPic( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // picId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Pic
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // PicVersion
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CardPic entity, int offset) {
        // Same column reads as above, written into an existing object instead of a new one.
        entity.setPicId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPic(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPicVersion(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CardPic entity, long rowId) {
        // picId is set before insert, so it is returned as the key and the rowId is ignored.
        return entity.getPicId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(CardPic entity) {
        if(entity != null) {
            return entity.getPicId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(CardPic entity) {
        // A key exists whenever picId is non-null, an empty string included.
        return entity.getPicId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
