/*
 * Stores bookmarks and folders as a tree in one SQLite table: each row points to its folder
 * through the parent column, and parent 0 means the top-level list. getInstance lazily creates one
 * shared instance under LOCK. Reads go through queryNodes and countRows, which build SQL text and
 * map cursor rows with BookmarkTable. Deletion walks the tree depth-first, so deleteRow, which
 * refuses non-empty folders, sees folders already emptied. Most methods catch failures, log them
 * and return null, false, zero, an empty list or an error Result instead of throwing.
 */
package app.bookmarks;

import androidx.annotation.NonNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.Result;
import app.db.DatabaseHelper;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.MainApplication;
import com.news.quwen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签数据库。
 */
public class BookmarkDatabase extends DatabaseHelper {
    public static final int MAX_RECORDS = 100;

    /**
     * LOCK guards only the lazy creation in getInstance; the synchronized database methods lock on
     * the instance itself, which is a separate monitor.
     */
    public static final Object LOCK = new Object();
    public static final String TABLE_NAME = "bookmarks";

    //单例
    public static BookmarkDatabase instance;

    public BookmarkTable table;

    /**
     * The null check and the assignment both run inside LOCK, so concurrent first calls cannot
     * create two instances.
     */
    public static BookmarkDatabase getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new BookmarkDatabase(MainApplication.getInstance());
            }
            return instance;
        }
    }

    public BookmarkDatabase(Context context) {
        //注意版本1是此db的初始版本
        super(context, TABLE_NAME, null, 1);
        // The schema object is needed by onCreate and by every query to map rows and supply column
        // names.
        table = new BookmarkTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CREATE TABLE statement is generated from the columns that BookmarkTable registers in
        // its constructor.
        String createTableSql = table.createTableSql();
        Logger.d("create table: " + createTableSql);
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 删除节点及其全部子节点
     */
    public void delete(BookmarkNode record) {
        // Passing null clears the whole top-level list, because deleteRecursive treats null as the
        // root.
        deleteRecursive(record);
    }

    public void deleteById(long id) {
        if (id <= 0) {
            Logger.e("bad id: " + id);
            return;
        }

        BookmarkNode bookmarkNode = findById(id);
        if (bookmarkNode == null) {
            Logger.e("bookmark NOT found: " + id);
            return;
        }

        delete(bookmarkNode);
    }


    public BookmarkNode findById(long id) {
        try {
            if (id <= 0) {
                Logger.e("bad id: " + id);
                return null;
            }
            String where = String.format("%s=%s", "id", id);
            List<BookmarkNode> nodeList = queryNodes(where, null, null, null);
            if (nodeList.isEmpty()) {
                return null;
            }
            return nodeList.get(0);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    // 先递归删除子节点，再删除节点本身；null 表示根列表
    public void deleteRecursive(BookmarkNode record) {
        // Null takes this branch too: its children are the top-level rows, and the final
        // deleteRow(null) only logs, since the root has no row of its own. Example: a folder
        // holding a bookmark and an empty subfolder deletes the bookmark, then the subfolder, then
        // itself.
        if (record == null || record.isFolder()) {
            List<BookmarkNode> children = listChildren(record);
            for (BookmarkNode child : children) {
                deleteRecursive(child);
            }
            deleteRow(record);
        } else {
            deleteRow(record);
        }
    }

    public synchronized void deleteRow(BookmarkNode record) {
        SQLiteDatabase db = null;
        try {
            if (record == null) {
                Logger.e("bad record");
                return;
            }
            // This check keeps children from being orphaned; deleteRecursive empties a folder
            // before reaching here, so the check passes on that path.
            if (record.isFolder()) {
                List<BookmarkNode> children = listChildren(record);
                if (!children.isEmpty()) {
                    Logger.e("can NOT delete non-empty folder");
                    return;
                }
            }

            long id = record.getId();
            if (id <= 0) {
                Logger.d("bad id: " + record);
                return;
            }

            db = getWritableDatabase();
            int deletedRows = db.delete(TABLE_NAME,
                    String.format("%s=?", "id"), new String[]{"" + id});
            Logger.d("delete returns " + deletedRows);
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            // The database is closed after every operation, so each method opens it again.
            AppUtils.closeQuietly(db);
        }
    }

    /**
     * 获取直接子节点。如果父级为空，则返回根列表
     */
    @NonNull
    public List<BookmarkNode> listChildren(BookmarkNode parentNode) {
        List<BookmarkNode> result = new ArrayList<BookmarkNode>();
        long parentId = 0;
        try {
            if (parentNode != null) {
                if (!parentNode.isFolder()) {
                    Logger.e("bad parent type: " + parentNode);
                    return result;
                }
                parentId = parentNode.getId();
                if (parentId <= 0) {
                    Logger.e("bad parent id: " + parentNode);
                    return result;
                }
            }

            // The parent id is bound as a string argument, so 0 selects the top-level rows.
            String where = String.format("%s=?", BookmarkTable.COLUMN_PARENT);
            String[] selectionArgs = new String[]{"" + parentId};

            // Under DESC, TYPE_FOLDER (2) sorts above TYPE_URL (1), so folders come first, and
            // each group is ordered newest-updated first.
            String orderBy = String.format("%s DESC, %s DESC", BookmarkTable.COLUMN_NODE_TYPE, "updated_at");
            result = queryNodes(where, selectionArgs, orderBy, null);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return result;
    }


    /**
     * 按 id 计算递归后代的数目；id 不大于 0 时统计根列表
     */
    public int countDescendantsById(long id) {
        Logger.d("in: " + id);
        BookmarkNode node;
        if (id > 0) {
            node = findById(id);
            if (node == null) {
                Logger.e("bookmark NOT found: " + id);
                return 0;
            }
        } else {
            node = null;
        }
        return countDescendants(node);
    }

    /**
     * 计算递归后代的数目
     */
    public int countDescendants(BookmarkNode node) {
        return countDescendantsUpTo(node, -1);
    }

    /**
     * 计算递归后代的数量，但有一个最大深度
     */
    public int countDescendantsUpTo(BookmarkNode node, int maxDepth) {
        return countDescendantsAtDepth(node, 0, maxDepth);
    }

    /**
     * level is the depth of node below the starting node, which begins at 0. A bookmark node has
     * no descendants and contributes 0, although its caller still counts the bookmark itself as a
     * child.
     */
    public int countDescendantsAtDepth(BookmarkNode node, int level, int maxDepth) {
        if (node != null) {
            if (!node.isFolder()) {
                return 0;
            }
        }

        // A maxDepth of zero or below disables the limit, as countDescendants does with -1. With
        // maxDepth 1, the call at level 0 counts its direct children, and each child call at level
        // 1 stops here, so only direct children are counted.
        if (maxDepth > 0 && level >= maxDepth) {
            Logger.e("reach max level: " + level);
            return 0;
        }

        int counter = 0;
        List<BookmarkNode> children = listChildren(node);
        Logger.d("children: " + children.size());
        // Example: a root with three rows, one of them a folder holding two bookmarks, gives 3 + 2
        // = 5 without a limit, or 3 with maxDepth 1.
        counter += children.size();
        for (BookmarkNode child : children) {
            counter += countDescendantsAtDepth(child, level + 1, maxDepth);
        }
        return counter;
    }

    /**
     * 计算满足条件的记录数
     */
    public synchronized int countRows(String where, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            String sql = String.format("SELECT count(*) FROM %s ", TABLE_NAME);
            if (StringUtils.isNotEmpty(where)) {
                sql += (" WHERE " + where);
            }

            db = getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            // Only the first row is read. count(*) yields exactly one row, so the log after the
            // loop runs only if none comes back.
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
                Logger.d("out: " + count);
                return count;
            }
            Logger.e("sth wrong!");
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            AppUtils.closeQuietly(db);
            AppUtils.closeQuietly(cursor);
        }
        return count;
    }

    //   ****************************************查询

    /**
     * 查询节点
     */
    public synchronized List<BookmarkNode> queryNodes(String where, String[] selectionArgs,
                                         String orderBy, String limit) {
        List<BookmarkNode> result = new ArrayList<BookmarkNode>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // where, orderBy and limit are pasted into the SQL text unchanged; only '?'
            // placeholders in where are filled from selectionArgs. Empty pieces are dropped, so
            // all-null arguments list the whole table.
            String sql = String.format("SELECT * FROM %s", TABLE_NAME);
            if (StringUtils.isNotEmpty(where)) {
                sql += (" WHERE " + where);
            }
            if (StringUtils.isNotEmpty(orderBy)) {
                sql += (" ORDER BY " + orderBy);
            }
            if (StringUtils.isNotEmpty(limit)) {
                sql += (" LIMIT " + limit);
            }

            db = getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                // A row that fillRecord maps to null is skipped rather than added.
                BookmarkNode record = table.fillRecord(cursor, new BookmarkNode());
                if (record != null) {
                    result.add(record);
                }
            }
        } catch (Throwable e) {
            // An error partway through reading still returns the rows already mapped.
            Logger.e(e);
        } finally {
            AppUtils.closeQuietly(db);
            AppUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * The url column is UNIQUE, so at most one row can match. A null or empty url returns null
     * without querying.
     */
    public BookmarkNode findByUrl(String url) {
        try {
            if (!StringUtils.isNotEmpty(url)) {
                return null;
            }

            String where = String.format("%s=?", BookmarkTable.COLUMN_URL);
            String[] selectionArgs = new String[]{url};
            List<BookmarkNode> nodeList = queryNodes(where, selectionArgs, null, null);
            if (nodeList.isEmpty()) {
                return null;
            }
            return nodeList.get(0);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    public BookmarkNode findByName(String name, long parent) {
        try {
            if (!StringUtils.isNotEmpty(name)) {
                return null;
            }
            String where = String.format("%s=?", BookmarkTable.COLUMN_NAME);
            String[] selectionArgs = new String[]{name};

            // A negative parent drops the folder filter and searches every level, while 0
            // restricts the search to top-level rows. The name is bound as an argument, but the
            // parent id is written into the SQL text.
            if (parent >= 0) {
                where += String.format(" AND %s=%s", BookmarkTable.COLUMN_PARENT, parent);
            }
            List<BookmarkNode> nodeList = queryNodes(where, selectionArgs, null, null);
            if (nodeList.isEmpty()) {
                return null;
            }
            return nodeList.get(0);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    //   ************************插入

    public synchronized boolean insertFolder(String name, BookmarkNode parentNode) {
        SQLiteDatabase db = null;
        try {
            if (!StringUtils.isNotEmpty(name)) {
                Logger.e("bad name");
                return false;
            }

            // A null parentNode puts the folder at the top level with parent 0. Folders store no
            // url, and SQLite's UNIQUE constraint permits many NULLs, so any number of folders can
            // coexist.
            long parent = 0;
            if (parentNode != null) {
                if (!parentNode.isFolder()) {
                    Logger.e("bad parent: " + parentNode);
                    return false;
                }
                parent = parentNode.getId();
                if (parent <= 0) {
                    Logger.d("bad parent id: " + parentNode);
                    return false;
                }
            }

            db = getWritableDatabase();
            ContentValues values = table.timestampValues();
            values.put(BookmarkTable.COLUMN_NODE_TYPE, BookmarkTable.TYPE_FOLDER);
            values.put(BookmarkTable.COLUMN_NAME, name);
            values.put(BookmarkTable.COLUMN_PARENT, parent);

            // insertOrThrow throws on a constraint failure such as a missing name; the catch below
            // turns that into false.
            long insertedId = db.insertOrThrow(TABLE_NAME, null, values);
            if (insertedId >= 0) {
                return true;
            }

            Logger.e("insert failed");
            return false;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            AppUtils.closeQuietly(db);
        }
        return false;
    }

    public synchronized boolean insertBookmark(String name, String url, BookmarkNode parentNode) {
        SQLiteDatabase db = null;
        try {
            if (!StringUtils.isNotEmpty(name)) {
                Logger.e("bad name");
                return false;
            }
            if (!StringUtils.isNotEmpty(url)) {
                Logger.e("bad url");
                return false;
            }

            long parent = 0;
            if (parentNode != null) {
                if (!parentNode.isFolder()) {
                    Logger.e("bad parent: " + parentNode);
                    return false;
                }
                parent = parentNode.getId();
                if (parent <= 0) {
                    Logger.e("bad parent id: " + parentNode);
                    return false;
                }
            }

            db = getWritableDatabase();
            ContentValues values = table.timestampValues();
            values.put(BookmarkTable.COLUMN_NODE_TYPE, BookmarkTable.TYPE_URL);
            values.put(BookmarkTable.COLUMN_NAME, name);
            values.put(BookmarkTable.COLUMN_URL, url);
            // A url already stored anywhere in the tree violates the UNIQUE column, so
            // insertOrThrow throws and this method returns false. Duplicate names are not checked
            // here; checkNewName does that.
            values.put(BookmarkTable.COLUMN_PARENT, parent);

            long insertedId = db.insertOrThrow(TABLE_NAME, null, values);
            if (insertedId >= 0) {
                return true;
            }

            Logger.e("insert failed");
            return false;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            AppUtils.closeQuietly(db);
        }
        return false;
    }

    public int countChildren(BookmarkNode parentNode) {
        try {
            // Unlike listChildren, this method rejects null and returns 0 rather than counting the
            // top-level rows. Only direct children are counted, through count(*).
            if (parentNode == null) {
                Logger.e("bad parent");
                return 0;
            }
            if (!parentNode.isFolder()) {
                Logger.e("NOT a folder: " + parentNode);
                return 0;
            }
            long parent = parentNode.getId();
            if (parent <= 0) {
                Logger.e("bad parent id: " + parentNode);
                return 0;
            }

            String where = String.format("%s=%s", BookmarkTable.COLUMN_PARENT, parent);
            return countRows(where, null);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return 0;
    }

    //更新
    public synchronized boolean updateNode(BookmarkNode node) {
        SQLiteDatabase db = null;
        try {
            if (node == null) {
                Logger.e("bad record");
                return false;
            }

            if (node.getId() <= 0) {
                Logger.e("bad record id: " + node);
                return false;
            }

            db = getWritableDatabase();
            // updated_at is refreshed before the values are built, so the new time is written and
            // the node moves to the front of its group in listChildren.
            node.touchUpdatedAt();
            ContentValues values = node.toContentValues(table, null);
            Logger.d(">>>>>>>>>>>>>>updated values: " + values);
            int updatedCount = db.update(table.getTableName(), values,
                    String.format("%s=?", "id"), new String[]{"" + node.getId()});
            // Zero updated rows means no row had this id.
            if (updatedCount > 0) {
                return true;
            }

            Logger.e("updateView failed");
            return false;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            AppUtils.closeQuietly(db);
        }
        return false;
    }


    //***********************辅助功能

    public @NonNull Result checkNode(BookmarkNode node) {
        try {
            if (node == null) {
                return new Result(0, "bad");
            }
            return new Result(0, "ok");
        } catch (Throwable e) {
            return new Result(-1, AppUtils.getString(R.string.error_unknown));
        }
    }

    public @NonNull Result checkNewName(BookmarkNode parent, String name) {
        try {
            if (!StringUtils.isNotEmpty(name)) {
                return new Result(-1,
                        AppUtils.getString(R.string.bookmark_error_empty_name));
            }

            // A null parent is the root folder, id 0.
            long parentId = 0;
            if (parent != null) {
                parentId = parent.getId();
            }

            // Names only collide within the same folder, so a node with the same name under
            // another parent is allowed.
            BookmarkNode existing = findByName(name, parentId);
            if (existing != null) {
                return new Result(-1,
                        AppUtils.getString(R.string.bookmark_error_name_collision));
            }

            return new Result(0, "success");
        } catch (Throwable e) {
            return new Result(-1, AppUtils.getString(R.string.error_unknown));
        }
    }

    public @NonNull Result checkRename(BookmarkNode node, String newName) {
        try {
            if (!StringUtils.isNotEmpty(newName)) {
                return new Result(-1,
                        AppUtils.getString(R.string.bookmark_error_empty_name));
            }

            // Only same-name nodes in the node's own folder count. Finding the node itself means
            // the name is unchanged, which is accepted. A null node throws here and ends in the
            // unknown-error result.
            BookmarkNode existing = findByName(newName, node.getParentId());
            if (existing != null && existing.getId() != node.getId()) {
                return new Result(-1,
                        AppUtils.getString(R.string.bookmark_error_name_collision));
            }

            return new Result(0, "success");
        } catch (Throwable e) {
            return new Result(-1, AppUtils.getString(R.string.error_unknown));
        }
    }
}
