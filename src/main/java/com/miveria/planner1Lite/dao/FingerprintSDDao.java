/*
 * Data access for Fingerprint entities built on the AbDBDaoImpl ORM base. Save and update skip
 * null entities. Lookup by id returns the first row whose pageId column matches.
 */
package com.miveria.planner1Lite.dao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.miveria.planner1Lite.bean.Fingerprint;
import com.miveria.planner1Lite.db.DBSDHelper;

import java.util.List;

public class FingerprintSDDao extends AbDBDaoImpl<Fingerprint> {

    public FingerprintSDDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public FingerprintSDDao(Context context) {
        // Builds its own DBSDHelper from the context and binds the entity class so the base can
        // map rows to Fingerprint.
        super(new DBSDHelper(context), Fingerprint.class);
    }

    /**
     * 保存数据<br/>
     *
     * @param t
     */
    public void saveToDB(Fingerprint t) {
        if (t != null)
            insert(t);
    }

    /**
     * 更新数据<br/>
     *
     * @param t
     */
    public void updateToDB(Fingerprint t) {
        if (t != null)
            update(t);
    }

    /**
     * 查询数据<br/>
     *
     * @param _id
     * @return Fingerprint
     */
    public Fingerprint query(int _id) {
        Fingerprint t = null;
        // The int argument is matched as a string against pageId. With several matches only the
        // first is returned, and with none the method returns null.
        List<Fingerprint> ts = queryList("pageId=?",
                new String[]{"" + _id});
        if (ts != null && ts.size() >= 1)
            return ts.get(0);
        return t;
    }

}
