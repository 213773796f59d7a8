/*
 * Maps AdvicePic objects to rows of the ADVICE_PIC table for greenDAO, writing through bindValues
 * and reading through readKey and readEntity. All of these follow one column order, PicId, Pic,
 * NewsNum, which matches the Properties ordinals and the CREATE TABLE statement, so a column
 * change must be made in every place at once. PicId is the key for lookups and for the session
 * identity scope.
 */
package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class AdvicePicDao extends AbstractDao<AdvicePic, String> {

    public static final String TABLENAME = "ADVICE_PIC";

    //实体类属性名及属性在表格中的列名
    public static class Properties {
        /**
         * Ordinals give each column's position in a row and must match the createTable order; true
         * marks PicId as the primary key.
         */
        public final static Property PicId = new Property(0, String.class, "PicId", true, "PIC_ID");
        public final static Property Pic = new Property(1, String.class, "Pic", false, "PIC");
        public final static Property NewsNum = new Property(2, String.class,"NewsNum",false,"NEWS_NUM");
    }

    public AdvicePicDao(DaoConfig config) {
        super(config);
    }

    public AdvicePicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists; without it
        // SQLite raises an error.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        //执行一条创建表格的sql语句
        db.execSQL("CREATE TABLE " + constraint + "\"ADVICE_PIC\" (" + //
                "\"PIC_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: PicId
                "\"PIC\" TEXT," + // 1: Pic
                "\"NEWS_NUM\" TEXT);"); // 2: NewsNum
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ADVICE_PIC\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    //对于String类型参数 这条sql语句简单理解就是
    // insert into ADVICE_PIC(PIC_ID,PIC,NEWS_NUM) values(?,?,?);
    @Override
    protected final void bindValues(DatabaseStatement stmt, AdvicePic entity) {
        // Clearing first resets every parameter to NULL. A null field skipped below is then stored
        // as NULL instead of keeping the previous entity's value on this reused statement.
        stmt.clearBindings();

        String PicId = entity.getPicId();
        if (PicId != null) {
            // Bind indexes start at 1, one above the property ordinal. A null PicId leaves
            // parameter 1 NULL, which the NOT NULL primary key rejects.
            stmt.bindString(1, PicId);
        }

        String Pic = entity.getPic();
        if (Pic != null) {
            stmt.bindString(2, Pic);
        }

        String NewsNum = entity.getNewsNum();
        if (NewsNum != null) {
            stmt.bindString(3, NewsNum);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AdvicePic entity) {
        // Same binding as the overload above, for the Android statement type; the two must change
        // together.
        stmt.clearBindings();
        String PicId = entity.getPicId();
        if (PicId != null) {
            stmt.bindString(1, PicId);
        }

        String Pic = entity.getPic();
        if (Pic != null) {
            stmt.bindString(2, Pic);
        }
        String NewsNum = entity.getNewsNum();
        if (NewsNum != null) {
            stmt.bindString(3, NewsNum);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    //读取到AdvicePic对象
    @Override
    public AdvicePic readEntity(Cursor cursor, int offset) {
        // Each field is read at offset plus its ordinal, so offset 3 reads cursor columns 3, 4 and
        // 5; SQL NULL becomes Java null.
        AdvicePic entity = new AdvicePic( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // PicId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Pic
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // NewsNum
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AdvicePic entity, int offset) {
        entity.setPicId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPic(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNewsNum(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /** @inheritdoc */

    @Override
    protected final String updateKeyAfterInsert(AdvicePic entity, long rowId) {
        // The key is the entity's own PicId, so the SQLite rowId is not needed.
        return entity.getPicId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(AdvicePic entity) {
        if(entity != null) {
            return entity.getPicId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(AdvicePic entity) {
        return entity.getPicId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }


}
