/*
 * Holds one greenDAO session for the app's local database and hands its table DAOs to the
 * package's data classes. init must run before any getter, because the getters dereference the
 * session and would throw a NullPointerException while it is null.
 */
package com.lanmenix.dao;

import android.content.Context;

import com.lanmenix.entity.AdvicePicDao;
import com.lanmenix.entity.BusinessPhotoDao;
import com.lanmenix.entity.CardPackageDao;
import com.lanmenix.entity.CardPicDao;
import com.lanmenix.entity.DaoMaster;
import com.lanmenix.entity.DaoSession;
import com.lanmenix.entity.GlobalDao;
import com.lanmenix.entity.ReqResultDao;
import com.lanmenix.entity.UserDataDao;

import org.greenrobot.greendao.database.Database;

public class SessionHolder {
    /**
     * Database file name; changing it opens a new, empty database.
     */
    public static final String DB_NAME = "scp50v1.db";
    private static DaoSession daoSession;

    private SessionHolder() {
    }

    public static void init(Context context) {
        // Later calls keep the existing session, so the first context passed in is the one used.
        // DevOpenHelper from greenDAO drops and recreates all tables when the schema version
        // changes.
        if(daoSession == null) {
            Database db = new DaoMaster.DevOpenHelper(context, DB_NAME).getWritableDb();
            daoSession = new DaoMaster(db).newSession();
        }
    }

    /**
     * The getters are package-private, so code outside this package reaches storage only through
     * DataAccess.
     */
    static AdvicePicDao getAdvicePicDao() {
        return daoSession.getAdvicePicDao();
    }

    static BusinessPhotoDao getBusinessPhotoDao() {
        return daoSession.getBusinessPhotoDao();
    }

    static CardPackageDao getCardPackageDao() {
        return daoSession.getCardPackageDao();
    }

    static CardPicDao getCardPicDao() {
        return daoSession.getCardPicDao();
    }

    static GlobalDao getGlobalDao() {
        return daoSession.getGlobalDao();
    }

    static ReqResultDao getReqResultDao() {
        return daoSession.getReqResultDao();
    }

    static UserDataDao getUserDataDao() {
        return daoSession.getUserDataDao();
    }
}
