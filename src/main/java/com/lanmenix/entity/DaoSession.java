/*
 * Builds one DAO for each of seven entity types. For each type it clones that DAO's config from
 * the shared map, sets an identity scope of the given type on the clone, constructs the DAO bound
 * to this session, and registers it under its entity class. The generic AbstractDaoSession methods
 * (insert, load, update and so on) then route to the matching DAO. clear() empties the
 * identity-scope cache of all seven configs.
 */
package com.lanmenix.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity that DaoMaster registers, each built from a copy of its DaoConfig with
 * the session's identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies, so scoping or clearing them leaves the map's templates and
     * other sessions untouched.
     */
    private final DaoConfig advicePicDaoConfig;
    private final DaoConfig businessPhotoDaoConfig;
    private final DaoConfig cardPackageDaoConfig;
    private final DaoConfig cardPicDaoConfig;
    private final DaoConfig globalDaoConfig;
    private final DaoConfig reqResultDaoConfig;
    private final DaoConfig userDataDaoConfig;

    private final AdvicePicDao advicePicDao;
    private final BusinessPhotoDao businessPhotoDao;
    private final CardPackageDao cardPackageDao;
    private final CardPicDao cardPicDao;
    private final GlobalDao globalDao;
    private final ReqResultDao reqResultDao;
    private final UserDataDao userDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map needs an entry for every DAO class here; a missing one makes get return null and
        // clone throw NullPointerException.
        advicePicDaoConfig = daoConfigMap.get(AdvicePicDao.class).clone();
        // The scope type decides whether loaded entities are cached and reused by key within this
        // session.
        advicePicDaoConfig.initIdentityScope(type);

        businessPhotoDaoConfig = daoConfigMap.get(BusinessPhotoDao.class).clone();
        businessPhotoDaoConfig.initIdentityScope(type);

        cardPackageDaoConfig = daoConfigMap.get(CardPackageDao.class).clone();
        cardPackageDaoConfig.initIdentityScope(type);

        cardPicDaoConfig = daoConfigMap.get(CardPicDao.class).clone();
        cardPicDaoConfig.initIdentityScope(type);

        globalDaoConfig = daoConfigMap.get(GlobalDao.class).clone();
        globalDaoConfig.initIdentityScope(type);

        reqResultDaoConfig = daoConfigMap.get(ReqResultDao.class).clone();
        reqResultDaoConfig.initIdentityScope(type);

        userDataDaoConfig = daoConfigMap.get(UserDataDao.class).clone();
        userDataDaoConfig.initIdentityScope(type);

        // Each DAO is built only after its config's scope is set, since the DAO takes its identity
        // scope from the config.
        advicePicDao = new AdvicePicDao(advicePicDaoConfig, this);
        businessPhotoDao = new BusinessPhotoDao(businessPhotoDaoConfig, this);
        cardPackageDao = new CardPackageDao(cardPackageDaoConfig, this);
        cardPicDao = new CardPicDao(cardPicDaoConfig, this);
        globalDao = new GlobalDao(globalDaoConfig, this);
        reqResultDao = new ReqResultDao(reqResultDaoConfig, this);
        userDataDao = new UserDataDao(userDataDaoConfig, this);

        // Registering by entity class lets the session find the right DAO from an entity passed to
        // its generic methods.
        registerDao(AdvicePic.class, advicePicDao);
        registerDao(BusinessPhoto.class, businessPhotoDao);
        registerDao(CardPackage.class, cardPackageDao);
        registerDao(CardPic.class, cardPicDao);
        registerDao(Global.class, globalDao);
        registerDao(ReqResult.class, reqResultDao);
        registerDao(UserData.class, userDataDao);
    }

    /**
     * Only the in-memory caches are dropped, so later loads read from the database again. No rows
     * are changed.
     */
    public void clear() {
        advicePicDaoConfig.clearIdentityScope();
        businessPhotoDaoConfig.clearIdentityScope();
        cardPackageDaoConfig.clearIdentityScope();
        cardPicDaoConfig.clearIdentityScope();
        globalDaoConfig.clearIdentityScope();
        reqResultDaoConfig.clearIdentityScope();
        userDataDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the single instance built in the constructor.
     */
    public AdvicePicDao getAdvicePicDao() {
        return advicePicDao;
    }

    public BusinessPhotoDao getBusinessPhotoDao() {
        return businessPhotoDao;
    }

    public CardPackageDao getCardPackageDao() {
        return cardPackageDao;
    }

    public CardPicDao getCardPicDao() {
        return cardPicDao;
    }

    public GlobalDao getGlobalDao() {
        return globalDao;
    }

    public ReqResultDao getReqResultDao() {
        return reqResultDao;
    }

    public UserDataDao getUserDataDao() {
        return userDataDao;
    }
}
