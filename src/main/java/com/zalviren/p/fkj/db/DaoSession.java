/*
 * Builds one greenDAO session over a SQLite database and gives each of three entity DAOs its own
 * copy of the configuration, with an identity scope of the requested type. The constructor clones
 * each config from the map it is given, so scope changes stay within this session. It then creates
 * the three DAOs bound to this session and registers each under its entity class, so generic
 * session calls can find it. clear() empties all three identity scopes, dropping cached entities
 * without touching any rows.
 */
package com.zalviren.p.fkj.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig lovePostDaoConfig;
    private final DaoConfig postLoveDaoConfig;
    private final DaoConfig postCommentDaoConfig;

    private final LovePostDao lovePostDao;
    private final PostLoveDao postLoveDao;
    private final PostCommentDao postCommentDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each of the three DAO classes; a missing entry makes get
        // return null and the clone call throw.
        lovePostDaoConfig = daoConfigMap.get(LovePostDao.class).clone();
        lovePostDaoConfig.initIdentityScope(type);

        postLoveDaoConfig = daoConfigMap.get(PostLoveDao.class).clone();
        postLoveDaoConfig.initIdentityScope(type);

        postCommentDaoConfig = daoConfigMap.get(PostCommentDao.class).clone();
        postCommentDaoConfig.initIdentityScope(type);

        lovePostDao = new LovePostDao(lovePostDaoConfig, this);
        postLoveDao = new PostLoveDao(postLoveDaoConfig, this);
        postCommentDao = new PostCommentDao(postCommentDaoConfig, this);

        registerDao(LovePost.class, lovePostDao);
        registerDao(PostLove.class, postLoveDao);
        registerDao(PostComment.class, postCommentDao);
    }

    public void clear() {
        lovePostDaoConfig.getIdentityScope().clear();
        postLoveDaoConfig.getIdentityScope().clear();
        postCommentDaoConfig.getIdentityScope().clear();
    }

    public LovePostDao getLovePostDao() {
        return lovePostDao;
    }

    public PostLoveDao getPostLoveDao() {
        return postLoveDao;
    }

    public PostCommentDao getPostCommentDao() {
        return postCommentDao;
    }
}
