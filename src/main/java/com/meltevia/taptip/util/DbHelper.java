package com.meltevia.taptip.util;

import com.meltevia.taptip.domain.User;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 数据库配置 (xUtils): taptip.db, 只存登录用户 User
 */
public class DbHelper {

    public static final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("taptip.db")
            .setDbVersion(1)
            .setAllowTransaction(true)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    // 升级时删掉旧表, 用到时按新结构重建
                    try {
                        db.dropDb();
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            });

    /**
     * 保存用户信息: removes the rows of any earlier user, then stores this one, so the table holds
     * only the logged-in user.
     */
    public static void saveUser(User user) throws DbException {
        DbManager db = x.getDb(daoConfig);
        db.delete(User.class);
        db.saveOrUpdate(user);
    }
}
