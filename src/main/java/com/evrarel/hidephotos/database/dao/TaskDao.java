/*
 * Maps task records between TaskBean objects and the task_tb table of a database the caller passes
 * in, so the caller controls the connection and any transaction. Rows are read with a filtered
 * query ordered by update_time and are written whole on insert. An update changes only progress,
 * name, state and time, matched by _key, and deletes match either _key or group_key. The _tag
 * column holds a MediaBean as JSON, written with MediaBean.toJson and read back with
 * MediaBean.fromJson.
 */
package com.evrarel.hidephotos.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.TaskBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TaskDao {

    public ArrayList<TaskBean> queryTasks(SQLiteDatabase db, HashMap<String, Object> hashMap) {
        StringBuffer sql = new StringBuffer(512);
        sql.append("select * from task_tb");
        // The always-true 1=1 lets every filter be appended with a leading and, for zero or many
        // entries; a map {group_key: "g"} yields where 1=1 and group_key = followed by the
        // RI.toSqlValue form of "g".
        sql.append(" where 1=1 ");
        if (hashMap != null && hashMap.size() > 0) {
            for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
                sql.append(" and ");
                // keys starting with "####" carry a raw SQL condition as their value
                if (!entry.getKey().startsWith("####")) {
                    sql.append(entry.getKey());
                    sql.append(" = ");
                    sql.append(RI.toSqlValue(entry.getValue()));
                } else {
                    sql.append(entry.getValue().toString());
                }
            }
        }

        // Ascending update_time, so the task changed least recently comes first.
        sql.append(" order by update_time");

        ArrayList<TaskBean> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql.toString(),null);
        try {
            while (cursor.moveToNext()) {
                TaskBean bean = new TaskBean();

                bean.key = cursor.getString(cursor.getColumnIndex("_key"));
                bean.totalSize = cursor.getLong(cursor.getColumnIndex("total_size"));
                bean.finishSize = cursor.getLong(cursor.getColumnIndex("finish_size"));
                bean.name = cursor.getString(cursor.getColumnIndex("_name"));

                bean.sourcePath = cursor.getString(cursor.getColumnIndex("source_path"));
                bean.targetPath = cursor.getString(cursor.getColumnIndex("target_path"));
                bean.groupKey = cursor.getString(cursor.getColumnIndex("group_key"));
                bean.state = cursor.getInt(cursor.getColumnIndex("_state"));

                String tag = cursor.getString(cursor.getColumnIndex("_tag"));
                bean.tag = MediaBean.fromJson(tag);

                bean.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                bean.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));

                list.add(bean);
            }

        } catch (Exception e) {
            // A failure while reading rows is only logged; the rows read before it are still
            // returned, so callers can receive a partial list.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    public void insertTask(SQLiteDatabase db, TaskBean bean) {
        ContentValues cv = new ContentValues();
        cv.put("_key",bean.key);
        cv.put("total_size",bean.totalSize);
        cv.put("finish_size",bean.finishSize);
        cv.put("_name",bean.name);

        cv.put("source_path",bean.sourcePath);
        cv.put("target_path",bean.targetPath);

        cv.put("group_key",bean.groupKey);
        cv.put("_state",bean.state);

        // The cast requires tag to be a MediaBean or null; any other type throws
        // ClassCastException before the insert runs.
        cv.put("_tag",MediaBean.toJson((MediaBean) bean.tag));

        cv.put("create_time",bean.createTime);
        cv.put("update_time",bean.updateTime);

        db.insert("task_tb", null, cv);
    }

    public void deleteTaskByKey(SQLiteDatabase db, String key) {
        db.delete("task_tb", "_key = ? ", new String[]{key});
    }

    public void updateTask(SQLiteDatabase db, TaskBean bean) {
        ContentValues cv = new ContentValues();
        // Only these five columns change; key, paths, group key, tag and create_time keep their
        // inserted values.
        cv.put("total_size",bean.totalSize);
        cv.put("finish_size",bean.finishSize);
        cv.put("_name",bean.name);
        cv.put("_state",bean.state);
        cv.put("update_time",bean.updateTime);

        db.update("task_tb", cv, "_key = ? ",new String[]{""+bean.key} );
    }

    public void deleteTasksByGroupKey(SQLiteDatabase db, String groupKey) {
        db.delete("task_tb", "group_key = ? ", new String[]{groupKey});
    }
}
