/*
 * Notebook record carrying local and server identifiers, display-only state and sync flags, and
 * able to turn itself into a ContentValues row. Three constructors fill different subsets of
 * fields. equals compares only the local _id, toString returns only the name, and tofullString
 * prints every field. toContentValue writes a fixed set of columns, leaves out noteCount,
 * isSelected, isGroupName and the update and delete flags, and always writes isFinish as 0.
 */
package com.quararex.inote.model;

import android.content.ContentValues;

import com.quararex.inote.Inote;

import java.io.Serializable;

public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    private long _id;// 本地id
    private String rid;// 笔记本id
    private String name;// 笔记本分类名
    private boolean isGroupName;

    private String userID;// 用户ID
    /**
     * Starts at 0 but is an Integer, so a constructor or setter can replace it with null, which is
     * then written as a null column value.
     */
    private Integer accessLevel = 0;
    /**
     * No default, so it stays null unless a constructor or setDefault sets it; toContentValue
     * writes it to the ndefault column.
     */
    private Integer isDefault;//是否是默认笔记本。
    private int noteCount; // 笔记本包含笔记条数 (数据库中无此字段)
    private String version; // 当前数据项版本。

    private int isUpdate = 0;
    private int isDelete = 0;
    private int isFinish = 0;
    /**
     * Written to the p_id column; 0 until set.
     */
    private long _pid = 0; // 父类笔记本ID
    private boolean isSelected;//进行UI显示用的，不在数据库中。
    private String global_id;

    public Category() {
    }

    /**
     * Sets name, default flag, access level and owner only; _id stays 0 and rid stays null.
     */
    public Category(String name, Integer aDefault, Integer accessLevel,String userID) {
        super();
        this.name = name;
        this.isDefault = aDefault;
        this.accessLevel = accessLevel;
        this.userID = userID;
    }

    /**
     * id is stored as rid, type as accessLevel and count as noteCount; userID stays null, so
     * toContentValue later falls back to the current user.
     */
    public Category(String id, String name, int type, int _default, int count) {
        this.rid = id;
        this.name = name;
        this.accessLevel = type;
        this.isDefault=_default;
        this.noteCount = count;
    }

    public Integer getDefault() {
        return isDefault;
    }

    public void setDefault(Integer aDefault) {
        isDefault = aDefault;
    }

    public long get_pid() {
        return _pid;
    }

    public void set_pid(long _pid) {
        this._pid = _pid;
    }

    public int getUpdate() {
        return isUpdate;
    }

    public void setUpdate(int update) {
        isUpdate = update;
    }

    public int getDelete() {
        return isDelete;
    }

    public void setDelete(int delete) {
        isDelete = delete;
    }

    public int getFinish() {
        return isFinish;
    }

    public void setFinish(int finish) {
        isFinish = finish;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long get_ID() {
        return _id;
    }

    public void set_ID(long id) {
        this._id = id;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String NoteCategoryID) {
        this.rid = NoteCategoryID;
    }

    public String getName() {
        return name;
    }

    public void setName(String Name) {
        this.name = Name;
    }

    public boolean getIsGroupName() {
        return isGroupName;
    }

    public void setIsGroupName(boolean isGroupName) {
        this.isGroupName = isGroupName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String UserId) {
        this.userID = UserId;
    }

    public Integer getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(Integer AccessLevel) {
        this.accessLevel = AccessLevel;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int NoteCount) {
        this.noteCount = NoteCount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getGlobalId() {
        return global_id;
    }

    public void setGlobalId(String globalId) {
        global_id = globalId;
    }

    /**
     * Returns only the name, which is null for a category built with the no-argument constructor
     * until setName is called.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * isFinish is written as the constant 0 whatever the field holds, and isUpdate and isDelete
     * are not written at all.
     */
    public ContentValues toContentValue() {
        ContentValues value = new ContentValues();
        // Falls back to the current user id from Inote when this category carries none.
        value.put("uid", userID == null ? Inote.getUserID() : userID);
        value.put("name", name);
        value.put("accessLevel", accessLevel);
        value.put("isFinish", 0);
        value.put("ndefault", isDefault);
        value.put("rid", rid);
        value.put("version", version);
        value.put("p_id", _pid);
        value.put("global_id", global_id);
        return value;
    }

    /**
     * Equality rests only on class and local _id, ignoring name and rid. Example: two unsaved
     * categories that both still have _id 0 compare equal, while the same notebook loaded under
     * two different _id values does not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Category other = (Category) obj;
        if (get_ID() != other.get_ID())
            return false;
        return true;
    }

    public String tofullString() {
        return "Category{" +
                "_id=" + _id +
                ", rid='" + rid + '\'' +
                ", name='" + name + '\'' +
                ", userID='" + userID + '\'' +
                ", accessLevel=" + accessLevel +
                ", isDefault=" + isDefault +
                ", noteCount=" + noteCount +
                ", version='" + version + '\'' +
                ", isUpdate=" + isUpdate +
                ", isDelete=" + isDelete +
                ", isFinish=" + isFinish +
                ", _pid=" + _pid +
                ", isGroupName=" + isGroupName +
                ", global_id=" + global_id +
                '}';
    }
}
