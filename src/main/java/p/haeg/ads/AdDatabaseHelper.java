/*
 * Stores ad data in one SQLite database behind a process-wide helper, with the schema supplied by
 * DbSchema's create statements and table names. Each data method opens the database, runs its
 * query, closes the cursor and the database, and turns an SQLiteException into a default result.
 * The data methods and the schema hooks all synchronize on the static lock, so calls from
 * different threads run one at a time. Java monitors are reentrant, so onCreate and onUpgrade can
 * take the lock again when getWritableDatabase or getReadableDatabase triggers them from inside a
 * data method. Each write first queries for matching rows and acts on that result.
 */
package p.haeg.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class AdDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop and recreate every table named by
     * DbSchema.getTableNames() on existing installs, which discards the rows stored in them.
     */
    private static final int DB_VERSION = 12;
    private static final String DB_NAME = "ah_db";

    public static AdDatabaseHelper instance;
    public static final Object lock = new Object();

    /**
     * Builds the helper on the first call and synchronizes on the shared lock while constructing
     * it; later calls return the stored instance and ignore the context passed in.
     */
    public static AdDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                instance = new AdDatabaseHelper(context);
            }
        }
        return instance;
    }

    public AdDatabaseHelper(Context context) {
        this(context, DB_NAME, null, DB_VERSION);
    }

    // the given name, factory and version are ignored
    public AdDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table Create Statements
        synchronized (lock) {
            createTables(db);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop old tables
        if (oldVersion < DB_VERSION) {
            // Any upgrade from an older version, for example from 11 to 12, drops all tables
            // listed by DbSchema and recreates them empty, so no rows are migrated.
            synchronized (lock) {
                dropTables(db);
                createTables(db);
            }
        }
    }

    public final void createTables(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        List<String> tableCreateStatements = DbSchema.getCreateStatements();

        // All create statements run in one transaction, which setTransactionSuccessful followed by
        // endTransaction commits.
        db.beginTransaction();

        for (String tableCreateStatement : tableCreateStatements) {
            db.execSQL(tableCreateStatement);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public final void dropTables(SQLiteDatabase db) {
        for (String tableName : DbSchema.getTableNames()) {
            // IF EXISTS lets this run on a database where some of the listed tables were never
            // created.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }

    /**
     * Queries with the query's selection first. If any row matches, those rows are updated with
     * getValues(); otherwise the values are inserted. Returns ERROR for a null query or a failed
     * insert. On SQLiteException it returns whatever result was set before the throw.
     */
    public UpsertResult upsert(@NonNull AdQuery query) {
        UpsertResult result = UpsertResult.ERROR;
        if (null == query) {
            return result;
        }

        try {
            synchronized (lock) {
                SQLiteDatabase db = getWritableDatabase();

                // The existence check uses the query's own columns, selection and args, so the
                // update below targets the same rows this query found.
                Cursor cursor = db.query(query.getTable(), query.getColumns(), query.getSelection(), query.getSelectionArgs(), null, null, null);
                if (null != cursor && cursor.getCount() >= 1) {
                    db.update(query.getTable(), query.getValues(), query.getSelection(), query.getSelectionArgs());
                    // UPDATED comes from the existence check; the row count returned by update is
                    // not read.
                    result = UpsertResult.UPDATED;
                } else {
                    // insert returns -1 on failure, and in that case result stays ERROR.
                    if (db.insert(query.getTable(), null, query.getValues()) != -1) {
                        result = UpsertResult.INSERTED;
                    }
                }

                // close cursor and db connection
                if (null != cursor) {
                    cursor.close();
                }
                // The database is closed after every call, and the next getWritableDatabase or
                // getReadableDatabase reopens it.
                db.close();

            }
        } catch (SQLiteException ex) {
            /* if there is an exception, return the result reached so far. */
        }

        return result;
    }

    public void delete(AdQuery query) {
        if (null == query) {
            return;
        }

        try {
            synchronized (lock) {
                SQLiteDatabase db = getWritableDatabase();

                Cursor cursor = db.query(query.getTable(), query.getColumns(), query.getSelection(), query.getSelectionArgs(), null, null, null);
                if (null != cursor && cursor.getCount() > 0) {
                    // The delete runs only when the query found at least one row; the caller gets
                    // no result either way.
                    db.delete(query.getTable(), query.getSelection(), query.getSelectionArgs());
                }

                // close cursor and db connection
                if (null != cursor) {
                    cursor.close();
                }
                db.close();

            }
        } catch (SQLiteException ex) {
            /* do nothing if an exception occurs trying to delete the item. */
        }
    }

    /**
     * Returns an empty list, never null, when the query is null, nothing matches, the cursor is
     * null or SQLite throws.
     */
    @NonNull
    public <E, T extends CursorMapper<E>> List<E> queryList(AdQuery query, T mapper) {
        List<E> result = new ArrayList<>();
        if (null == query) {
            return result;
        }

        try {
            synchronized (lock) {
                SQLiteDatabase db = getReadableDatabase();

                // Unlike queryFirst, this passes both the query's ordering and its limit.
                Cursor cursor = db.query(query.getTable(), query.getColumns(), query.getSelection(), query.getSelectionArgs(), null, null, query.getOrderBy(), query.getLimit());
                if (null != cursor) {
                    if (cursor.getCount() < 1) {
                        // always close cursor and db connection when you're done with it.
                        cursor.close();
                        db.close();
                        return result;
                    }
                    // mapper.map sees the cursor on one row per iteration, and rows it maps to
                    // null are dropped; for example, 5 rows with 2 nulls give 3 items.
                    cursor.moveToFirst();
                    // map results
                    while (!cursor.isAfterLast()) {
                        E item = mapper.map(cursor);
                        if (null != item) {
                            result.add(item);
                        }
                        cursor.moveToNext();
                    }
                    // close cursor and db connection
                    cursor.close();
                    db.close();
                } else {
                    db.close();
                }
            }
        } catch (SQLiteException e) {
            // do nothing and return empty list
        }
        return result;
    }

    @Nullable
    public <E, T extends CursorMapper<E>> E queryFirst(AdQuery query, T mapper) {
        if (null == query) {
            return null;
        }

        try {
            synchronized (lock) {
                SQLiteDatabase db = getReadableDatabase();
                // No limit is passed, so every matching row is fetched but only the first in
                // getOrderBy order is mapped. The result is null when nothing matched, when SQLite
                // throws, or when the mapper returns null.
                Cursor cursor = db.query(query.getTable(), query.getColumns(), query.getSelection(), query.getSelectionArgs(), null, null, query.getOrderBy());
                if (null != cursor) {
                    if (cursor.getCount() < 1) {
                        // always close cursor and db connection when you're done with it.
                        cursor.close();
                        db.close();
                        return null;
                    } else {
                        cursor.moveToFirst();
                        // map results
                        E item = mapper.map(cursor);
                        // close cursor and db connection
                        cursor.close();
                        db.close();
                        return item;
                    }
                } else {
                    db.close();
                }
            }
        } catch (SQLiteException e) {
            // do nothing and return null
        }
        return null;
    }

    @NonNull
    public <E, T extends CursorMapper<E>> List<E> queryRawList(AdQuery query, T mapper) {
        List<E> result = new ArrayList<>();
        if (null == query) {
            return result;
        }

        try {
            synchronized (lock) {
                SQLiteDatabase db = getReadableDatabase();
                // The selection serves as the complete SQL statement and selectionArgs as its bind
                // values; the query's table, columns, ordering and limit are not read here.
                Cursor cursor = db.rawQuery(query.getSelection(), query.getSelectionArgs());
                if (null != cursor) {
                    if (cursor.getCount() < 1) {
                        // always close cursor and db connection when you're done with it.
                        cursor.close();
                        db.close();
                        return result;
                    }
                    cursor.moveToFirst();
                    // map results
                    while (!cursor.isAfterLast()) {
                        E item = mapper.map(cursor);
                        if (null != item) {
                            result.add(item);
                        }
                        cursor.moveToNext();
                    }
                    // close cursor and db connection
                    cursor.close();
                    db.close();
                } else {
                    db.close();
                }
            }
        } catch (SQLiteException e) {
            // do nothing and return empty list
        }
        return result;
    }

    /**
     * Returns the number of rows changed, or -1 for a null query, for no matching row, or when
     * SQLite throws.
     */
    public long update(AdQuery query) {
        if (null == query) {
            return -1;
        }

        long result = -1;

        try {
            synchronized (lock) {
                SQLiteDatabase db = getWritableDatabase();

                // Ordering and limit shape only the existence check; the update uses the selection
                // alone, so a limit of 1 with 3 matching rows still updates all 3.
                Cursor cursor = db.query(query.getTable(), query.getColumns(), query.getSelection(), query.getSelectionArgs(), null, null, query.getOrderBy(), query.getLimit());
                if (null != cursor && cursor.getCount() > 0) {
                    result = db.update(query.getTable(), query.getValues(), query.getSelection(), query.getSelectionArgs());
                }

                // close cursor and db connection
                if (null != cursor) {
                    cursor.close();
                }
                db.close();

            }
        } catch (SQLiteException ex) {
            /* do nothing if an exception occurs trying to update the item. */
        }

        return result;
    }

}
