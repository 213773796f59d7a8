/*
 * Ties the entity DAOs to one greenDAO schema: it creates or drops every table in one call,
 * registers each DAO class so a config exists for it, and hands those configs to each new
 * DaoSession. The nested open helpers connect this to Android's database lifecycle. A fresh
 * database gets all tables in onCreate, and the development helper rebuilds everything on a
 * version change. A new entity has to be added to the create, drop and register lists together.
 */
package com.lanmenix.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to the open helper as the database version. Raising it sends an existing database
     * through onUpgrade, which with DevOpenHelper deletes all data.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using greenDAO. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AdvicePicDao.createTable(db, ifNotExists);
        BusinessPhotoDao.createTable(db, ifNotExists);
        CardPackageDao.createTable(db,ifNotExists);
        CardPicDao.createTable(db,ifNotExists);
        GlobalDao.createTable(db, ifNotExists);
        ReqResultDao.createTable(db, ifNotExists);
        UserDataDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using greenDAO. */
    public static void dropAllTables(Database db, boolean ifExists) {
        AdvicePicDao.dropTable(db, ifExists);
        BusinessPhotoDao.dropTable(db, ifExists);

        CardPackageDao.dropTable(db, ifExists);
        CardPicDao.dropTable(db, ifExists);
        GlobalDao.dropTable(db, ifExists);
        ReqResultDao.dropTable(db, ifExists);
        UserDataDao.dropTable(db, ifExists);
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link DevOpenHelper}.
     */
    public static DaoSession newDevSession(Context context, String name) {
        // Getting the writable database runs onCreate or onUpgrade when needed, so the tables
        // exist before the session is built.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each call adds that DAO's config to daoConfigMap, which newSession passes to the
        // session.
        registerDaoClass(AdvicePicDao.class);

        registerDaoClass(BusinessPhotoDao.class);
        registerDaoClass(CardPackageDao.class);
        registerDaoClass(CardPicDao.class);
        registerDaoClass(GlobalDao.class);
        registerDaoClass(ReqResultDao.class);
        registerDaoClass(UserDataDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope: within one session, entities loaded by the same key are cached and
        // shared.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)} -
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false fits here because onCreate runs only for a database that has no tables yet.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps a table absent from the old schema from stopping the upgrade; all
            // rows are lost.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
