/*
 * Maps BusinessPhoto objects to the BUSINESS_PHOTO table for greenDAO, keyed by business number,
 * so each business has at most one stored row. Writes bind fields into an insert statement, and
 * reads build or refill objects from cursor columns. Both use the order BusinessNum, Photo,
 * PhotoVersion fixed by Properties and createTable.
 */
package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class BusinessPhotoDao extends AbstractDao<BusinessPhoto, String> {
    public static final String TABLENAME = "BUSINESS_PHOTO";

    public static class Properties {
        /**
         * Ordinal 0 with the true flag makes BusinessNum the primary key; the column names here
         * must equal those in createTable.
         */
        public final static Property BusinessNum = new Property(0, String.class, "BusinessNum", true, "BUSINESS_NUM");
        public final static Property Photo = new Property(1, String.class, "Photo", false, "PHOTO");
        public final static Property PhotoVersion = new Property(2, String.class, "PhotoVersion", false, "PHOTO_VERSION");
    }

    public BusinessPhotoDao(DaoConfig config) {
        super(config);
    }

    public BusinessPhotoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The caller chooses: true skips creation for an existing table, while false makes an
        // existing table an error.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        //执行一条创建表格的sql语句
        db.execSQL("CREATE TABLE " + constraint + "\"BUSINESS_PHOTO\" (" + //
                "\"BUSINESS_NUM\" TEXT PRIMARY KEY NOT NULL ," + // 0: BusinessNum
                "\"PHOTO\" TEXT," + // 1: Photo
                "\"PHOTO_VERSION\" TEXT);"); // 2: PhotoVersion
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table removes all its stored rows with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BUSINESS_PHOTO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    //对于String类型参数 这条sql语句简单理解就是
    // insert into BUSINESS_PHOTO(BUSINESS_NUM,PHOTO,PHOTO_VERSION) values(?,?,?);
    @Override
    protected final void bindValues(DatabaseStatement stmt, BusinessPhoto entity) {
        // Reset to NULL first, since the statement is reused and skipped null fields would
        // otherwise keep the last entity's values.
        stmt.clearBindings();

        String BusinessNum = entity.getBusinessNum();
        if (BusinessNum != null) {
            stmt.bindString(1, BusinessNum);
        }

        String Photo = entity.getPhoto();
        if (Photo != null) {
            stmt.bindString(2, Photo);
        }

        String PhotoVersion = entity.getPhotoVersion();
        if (PhotoVersion != null) {
            // PhotoVersion, ordinal 2, binds to parameter 3; a null version is stored as NULL.
            stmt.bindString(3, PhotoVersion);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BusinessPhoto entity) {
        // Mirror of the DatabaseStatement overload; keep both bind orders identical.
        stmt.clearBindings();
        String BusinessNum = entity.getBusinessNum();
        if (BusinessNum != null) {
            stmt.bindString(1, BusinessNum);
        }

        String Photo = entity.getPhoto();
        if (Photo != null) {
            stmt.bindString(2, Photo);
        }
        String PhotoVersion = entity.getPhotoVersion();
        if (PhotoVersion != null) {
            stmt.bindString(3, PhotoVersion);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    //读取到BusinessPhoto对象
    @Override
    public BusinessPhoto readEntity(Cursor cursor, int offset) {
        // Columns are read at offset, offset+1 and offset+2. With offset 0 that is BUSINESS_NUM,
        // PHOTO and PHOTO_VERSION, and a NULL column gives a null field.
        BusinessPhoto entity = new BusinessPhoto( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // BusinessNum
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Photo
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // PhotoVersion
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BusinessPhoto entity, int offset) {
        // Overwrites all three fields of an existing object, including its key, from the same
        // columns.
        entity.setBusinessNum(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPhoto(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhotoVersion(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /** @inheritdoc */

    @Override
    protected final String updateKeyAfterInsert(BusinessPhoto entity, long rowId) {
        // Returns the preset business number; the rowId SQLite assigns is not used as the key.
        return entity.getBusinessNum();
    }

    /** @inheritdoc */
    @Override
    public String getKey(BusinessPhoto entity) {
        if(entity != null) {
            return entity.getBusinessNum();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(BusinessPhoto entity) {
        // Any non-null business number counts as a key, an empty string included.
        return entity.getBusinessNum() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
