// Stand-in for AndBase's ORM DAO (com.ab.db.orm.dao.AbDBDaoImpl; AndBase is not served by any
// registry): the members the app calls, over the SQLiteOpenHelper it is given. The entity's class
// names the table and each of its instance fields a column of the same name; update() finds the row
// by the table's primary key. The database must be opened with start*Database before any other call.
package com.ab.db.orm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class AbDBDaoImpl<T> {

    private final SQLiteOpenHelper dbHelper;
    private final Class<T> clazz;
    private final String tableName;
    private final List<Field> columns = new ArrayList<>();
    private SQLiteDatabase db;

    public AbDBDaoImpl(SQLiteOpenHelper dbHelper) {
        this(dbHelper, null);
    }

    @SuppressWarnings("unchecked")
    public AbDBDaoImpl(SQLiteOpenHelper dbHelper, Class<T> clazz) {
        this.dbHelper = dbHelper;
        this.clazz = clazz != null ? clazz
                : (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        this.tableName = this.clazz.getSimpleName();
        for (Field field : this.clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
    }

    public void startReadableDatabase(boolean transaction) {
        db = dbHelper.getReadableDatabase();
        if (transaction) {
            db.beginTransaction();
        }
    }

    public void startWritableDatabase(boolean transaction) {
        db = dbHelper.getWritableDatabase();
        if (transaction) {
            db.beginTransaction();
        }
    }

    public void closeDatabase(boolean transaction) {
        if (db != null) {
            if (transaction) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            db.close();
            db = null;
        }
    }

    /** Returns the new row id, -1 on failure. */
    public long insert(T entity) {
        return opened().insert(tableName, null, values(entity, null));
    }

    /** Rewrites the row with the entity's primary key; returns the rows changed. */
    public int update(T entity) {
        String key = primaryKey();
        ContentValues values = values(entity, key);
        String keyValue = String.valueOf(get(column(key), entity));
        return opened().update(tableName, values, key + "=?", new String[]{keyValue});
    }

    public int delete(String whereClause, String[] whereArgs) {
        return opened().delete(tableName, whereClause, whereArgs);
    }

    public List<T> queryList(String selection, String[] selectionArgs) {
        List<T> list = new ArrayList<>();
        Cursor cursor = opened().query(tableName, null, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field field : columns) {
                    int i = cursor.getColumnIndex(field.getName());
                    if (i < 0 || cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class || type == Integer.class) {
                        field.set(entity, cursor.getInt(i));
                    } else if (type == long.class || type == Long.class) {
                        field.set(entity, cursor.getLong(i));
                    } else {
                        field.set(entity, cursor.getString(i));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private SQLiteDatabase opened() {
        if (db == null || !db.isOpen()) {
            throw new IllegalStateException("database not opened: call startReadableDatabase or startWritableDatabase");
        }
        return db;
    }

    private ContentValues values(T entity, String skip) {
        ContentValues values = new ContentValues();
        for (Field field : columns) {
            if (field.getName().equals(skip)) {
                continue;
            }
            Object value = get(field, entity);
            if (value == null) {
                values.putNull(field.getName());
            } else if (value instanceof Integer) {
                values.put(field.getName(), (Integer) value);
            } else if (value instanceof Long) {
                values.put(field.getName(), (Long) value);
            } else {
                values.put(field.getName(), value.toString());
            }
        }
        return values;
    }

    private String primaryKey() {
        Cursor cursor = opened().rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("pk")) > 0) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                }
            }
        } finally {
            cursor.close();
        }
        throw new IllegalStateException("table " + tableName + " has no primary key");
    }

    private Field column(String name) {
        for (Field field : columns) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalStateException(clazz.getName() + " has no field " + name);
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
