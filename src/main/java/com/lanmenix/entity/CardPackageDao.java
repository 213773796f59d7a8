/*
 * Maps CardPackage objects to the five-column CARD_PACKAGE table for greenDAO, keyed by packageId.
 * Insert binding, key reading and entity reading all use the column order packageId, AccNum, EPID,
 * EPName, IsSelf. That order must stay equal to the Properties ordinals and the createTable column
 * list. Every column is text, and all but the key may be NULL.
 */
package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CardPackageDao extends AbstractDao<CardPackage, String> {
    public static final String TABLENAME = "CARD_PACKAGE";

    public static class Properties {
        /**
         * The property name is lower-case packageId, matching the entity field, while the column
         * is PACKAGE_ID.
         */
        public final static Property PackageId = new Property(0, String.class, "packageId", true, "PACKAGE_ID");
        public final static Property AccNum = new Property(1, String.class, "AccNum", false, "ACC_NUM");
        public final static Property EPID = new Property(2, String.class, "EPID", false, "EPID");
        /**
         * The column is EPNAME without an underscore; createTable uses the same spelling, and any
         * query by column name must too.
         */
        public final static Property EPName = new Property(3, String.class, "EPName", false, "EPNAME");
        public final static Property IsSelf = new Property(4, String.class, "IsSelf", false, "IS_SELF");
    }

    public CardPackageDao(DaoConfig config) {
        super(config);
    }

    public CardPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        // Column order here fixes the positions used by readEntity and readKey, from 0 for the key
        // through 4 for IsSelf.
        db.execSQL("CREATE TABLE " + constraint + "\"CARD_PACKAGE\" (" + //
                "\"PACKAGE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: packageId
                "\"ACC_NUM\" TEXT," + // 1: AccNum
                "\"EPID\" TEXT," + // 2: EPID
                "\"EPNAME\" TEXT," + // 3: EPName
                "\"IS_SELF\" TEXT);"); // 4: IsSelf
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARD_PACKAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CardPackage entity) {
        // Resets all five parameters to NULL, so fields skipped below as null are stored as NULL
        // and not as the previous entity's values.
        stmt.clearBindings();

        String PackageId = entity.getPackageId();
        if (PackageId != null) {
            stmt.bindString(1, PackageId);
        }

        String AccNum =  entity.getAccNum();
        if (AccNum != null) {
            stmt.bindString(2,AccNum);
        }

        String EPID =  entity.getEPID();
        if (EPID != null) {
            stmt.bindString(3,EPID);
        }

        String EPName = entity.getEPName();
        if (EPName != null) {
            stmt.bindString(4,EPName);
        }

        String IsSelf = entity.getIsSelf();
        if (IsSelf != null) {
            // IsSelf, ordinal 4, binds to parameter 5, the last placeholder of the insert.
            stmt.bindString(5,IsSelf);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CardPackage entity) {
        // Same five bindings as the DatabaseStatement overload, in the same order.
        stmt.clearBindings();
        String PackageId = entity.getPackageId();
        if (PackageId != null) {
            stmt.bindString(1, PackageId);
        }

        String AccNum =  entity.getAccNum();
        if (AccNum != null) {
            stmt.bindString(2,AccNum);
        }

        String EPID =  entity.getEPID();
        // No braces: only the single bind call below depends on this check.
        if (EPID != null)
            stmt.bindString(3,EPID);

        String EPName = entity.getEPName();
        if (EPName != null) {
            stmt.bindString(4,EPName);
        }
        String IsSelf = entity.getIsSelf();
        if (IsSelf != null) {
            stmt.bindString(5,IsSelf);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits at offset itself, ordinal 0 of this entity's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    //读取到CardPackage对象
    @Override
    public CardPackage readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset+4. With offset 0 that is columns 0 to 4, and the values
        // go to the constructor in the same order as its parameters.
        CardPackage entity = new CardPackage( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // PackageId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // AccNum
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // EPID
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // EPName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // IsSelf
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CardPackage entity, int offset) {
        // Refills every field of an existing object, the key included, from the same five columns.
        entity.setPackageId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAccNum(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEPID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEPName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsSelf(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CardPackage entity, long rowId) {
        // The stored key is the entity's own packageId, so the SQLite rowId is not used.
        return entity.getPackageId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(CardPackage entity) {
        // A null entity yields a null key instead of a field read.
        if(entity != null) {
            return entity.getPackageId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(CardPackage entity) {
        return entity.getPackageId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
