/*
 * Maps ManualAppBean objects to the MANUAL_APP_BEAN table for greenDAO. The static methods create
 * and drop the table, the two bindValues methods copy an entity into a statement, and the read
 * methods turn cursor columns back into an entity. The order _id, NAME, PKG runs through
 * Properties ordinals 0 to 2, bind slots 1 to 3 and cursor columns offset+0 to offset+2, so a
 * change to one needs the same change to the others. updateKeyAfterInsert, called by the base
 * class after an insert, gives the object its new row id.
 */
package com.pellezo.stop.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MANUAL_APP_BEAN".
 */
public class ManualAppBeanDao extends AbstractDao<ManualAppBean, Long> {

    public static final String TABLENAME = "MANUAL_APP_BEAN";

    /**
     * Properties of entity ManualAppBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named _id, the name Android cursor adapters look for, and the true
         * flag makes it the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Pkg = new Property(2, String.class, "pkg", false, "PKG");
    }

    public ManualAppBeanDao(DaoConfig config) {
        super(config);
    }

    public ManualAppBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true yields CREATE TABLE IF NOT EXISTS "MANUAL_APP_BEAN", which leaves an
        // existing table alone instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MANUAL_APP_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PKG\" TEXT);"); // 2: pkg
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MANUAL_APP_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ManualAppBean entity) {
        // Statements are reused and null fields are not bound. Without this clear, a field that is
        // null now would keep the value bound for the previous entity instead of going in as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // When no id is bound, slot 1 stays NULL and SQLite fills the autoincrement key
            // itself.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String pkg = entity.getPkg();
        if (pkg != null) {
            stmt.bindString(3, pkg);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ManualAppBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String pkg = entity.getPkg();
        if (pkg != null) {
            stmt.bindString(3, pkg);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's block, which starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ManualAppBean readEntity(Cursor cursor, int offset) {
        // For a row (7, "Maps", NULL) at offset 0, this builds id 7, name "Maps" and pkg null. The
        // isNull checks stop SQL NULL from turning into 0.
        ManualAppBean entity = new ManualAppBean( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // pkg
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ManualAppBean entity, int offset) {
        // Overwrites the fields of an object that already exists, as when an entity is refreshed
        // from the database.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPkg(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(ManualAppBean entity, long rowId) {
        // Stores the new rowId in the entity, so a later hasKey returns true and updates target
        // this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ManualAppBean entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ManualAppBean entity) {
        // Needs a non-null entity, whereas getKey above returns null for a null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true permits UPDATE statements for this entity type.
        return true;
    }

}
