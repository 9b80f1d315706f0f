/*
 * Gives each DAO its own copy of the master's DaoConfig with an identity scope of the requested
 * type, then builds the two DAOs over those copies. It registers each DAO by entity class, so the
 * base session's generic insert, load and delete calls reach the right DAO. The getters hand out
 * the same two DAO instances for the whole life of the session.
 */
package com.pellezo.stop.bean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig ignoreAppBeanDaoConfig;
    private final DaoConfig manualAppBeanDaoConfig;

    private final IgnoreAppBeanDao ignoreAppBeanDao;
    private final ManualAppBeanDao manualAppBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so the identity scope set here belongs to this session alone and
        // the master's map stays unchanged for later sessions; a class missing from the map would
        // throw a NullPointerException here.
        ignoreAppBeanDaoConfig = daoConfigMap.get(IgnoreAppBeanDao.class).clone();
        ignoreAppBeanDaoConfig.initIdentityScope(type);

        manualAppBeanDaoConfig = daoConfigMap.get(ManualAppBeanDao.class).clone();
        manualAppBeanDaoConfig.initIdentityScope(type);

        ignoreAppBeanDao = new IgnoreAppBeanDao(ignoreAppBeanDaoConfig, this);
        manualAppBeanDao = new ManualAppBeanDao(manualAppBeanDaoConfig, this);

        // Registration by entity class is what lets a call such as insert(entity) on the session
        // find this DAO.
        registerDao(IgnoreAppBean.class, ignoreAppBeanDao);
        registerDao(ManualAppBean.class, manualAppBeanDao);
    }

    public IgnoreAppBeanDao getIgnoreAppBeanDao() {
        return ignoreAppBeanDao;
    }

    public ManualAppBeanDao getManualAppBeanDao() {
        return manualAppBeanDao;
    }

}
