/*
 * Note record holding content, identifiers, encryption settings, timestamps, sync flags and an
 * in-memory list of attachments. The getters for content, tags, password and passwordHint turn
 * null into an empty string, while the others return fields as stored. toContentValue maps fields
 * to database columns and needs both timestamps set, which newNote provides for a fresh note.
 * equalsWithNote compares two notes through their toString output, so it covers only the fields
 * that toString prints.
 */
package com.quararex.inote.model;

import android.content.ContentValues;

import com.quararex.inote.Inote;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Note implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Local database id; 0 until set.
     */
    private long _id;

    private String title;
    private String content;
    private String rid; // 笔记id
    private String userID;
    private Date createTime;
    private String version;

    private String checkSum;
    private int isEncrypted;//是否加密(0否，1是)
    private String password;
    private String passwordHint;

    private String sourceUrl;
    /**
     * Stored as a String; toContentValue replaces null with "0" and writes that back into this
     * field.
     */
    private String mkimportance;
    private String tags;
    private Date updateTime;
    private String abstractContent;
    private long cate_id; // 本地笔记本id
    /**
     * Held only in memory; toContentValue does not write it.
     */
    private List<AttachFile> attachFiles;

    private int isFinish = 0;
    private int isDelete = 0;
    private int isUpdate = 0;
    private String global_id;
    private String summary;

    private Date lastviewtime;//最后查看时间

    public List<AttachFile> getAttachFiles() {
        return attachFiles;
    }

    public void setAttachFiles(List<AttachFile> attachFiles) {
        this.attachFiles = attachFiles;
    }

    public Date getLastviewtime() {
        return lastviewtime;
    }

    public void setLastviewtime(Date lastviewtime) {
        this.lastviewtime = lastviewtime;
    }

    public int getEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(int encrypted) {
        isEncrypted = encrypted;
    }

    /**
     * Returns "" for null, so a caller cannot tell an unset password from an empty one;
     * toContentValue writes the raw field, which can still be null.
     */
    public String getPassword() {
        return password==null?"":password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHint() {
        return passwordHint==null?"":passwordHint;
    }

    public void setPasswordHint(String passwordHint) {
        this.passwordHint = passwordHint;
    }



    public int getFinish() {
        return isFinish;
    }

    public void setFinish(int finish) {
        isFinish = finish;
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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getCate_id() {
        return cate_id;
    }

    public void setCate_id(long cate_id) {
        this.cate_id = cate_id;
    }

    public long get_ID() {
        return _id;
    }

    public void set_ID(long id) {
        this._id = id;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getRid() {
        return rid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Same null-to-empty rule as getPassword; toContentValue reads the raw field instead of this
     * getter.
     */
    public String getContent() {
        return content==null?"":content;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * 设置笔记标签
     */
    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * 获取笔记标签
     */
    public String getTags() {
        // A null field is returned as "", while toContentValue writes the raw value.
        return tags==null?"":tags;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setAbstractContent(String _abstract) {
        this.abstractContent = _abstract;
    }

    public String getAbstractContent() {
        return abstractContent;
    }

    public String getGlobalId() {
        return global_id;
    }

    public void setGlobalId(String globalId) {
        global_id = globalId;
    }

    @Override
    public String toString() {
        return "Note{" +
                "_id=" + _id +
                ", rid='" + rid + '\'' +
                ", title='" + title + '\'' +
                ", userID='" + userID + '\'' +
                ", content='" + content + '\'' +
                ", updateTime=" + updateTime +
                ", createTime=" + createTime +
                ", tags='" + tags + '\'' +
                ", abstractContent='" + abstractContent + '\'' +
                ", version='" + version + '\'' +
                ", cate_id=" + cate_id +
                ", isFinish=" + isFinish +
                ", isUpdate=" + isUpdate +
                ", isDelete=" + isDelete +
                ", password='" + password + '\'' +
                ", passwordHint='" + passwordHint + '\'' +
                ", summary='" + summary + '\'' +
                ", globalId=" + global_id + '\'' +
                '}';
    }

    /**
     * Several fields are renamed on the way out: isEncrypted goes to encrypted and checkSum to
     * checksum. isFinish is written as the constant 0; isUpdate, abstractContent, lastviewtime and
     * attachFiles are not written.
     */
    public ContentValues toContentValue() {
        ContentValues value = new ContentValues();
        value.put("uid", userID == null?Inote.getUserID(): userID);
        value.put("rid", rid);
        value.put("uid", Inote.getUserID());
        value.put("title", title);
        value.put("isFinish", 0);
        value.put("content", content);
        value.put("tags", tags);
        value.put("cate_id",cate_id);
        value.put("version",version);
        value.put("isDelete",isDelete);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Both dates are formatted as yyyy-MM-dd HH:mm:ss without a null check, so updateTime and
        // createTime must be set; newNote sets both.
        value.put("updateTime", dateFormat.format(updateTime));
        value.put("createTime", dateFormat.format(createTime));
        value.put("passwordHint", passwordHint);
        value.put("password", password);
        value.put("encrypted", isEncrypted);
        value.put("checksum", checkSum);
        value.put("sourceUrl", sourceUrl);
        // Side effect: the default is stored back into the field, so after this call
        // getMkimportance returns "0" instead of null.
        if (mkimportance==null) {
            mkimportance="0";
        }
        value.put("mkimportance", mkimportance);
        value.put("summary", summary);
        value.put("global_id", global_id);
        return value;
    }

    /**
     * Compares the strings built by toString, so two notes match when every printed field matches;
     * checkSum, isEncrypted, sourceUrl, mkimportance, lastviewtime and attachFiles are ignored.
     * Dates are printed to the second, so times that differ only in milliseconds still match. note
     * must be non-null.
     */
    public boolean equalsWithNote(Note note) {
        return note.toString().equals(toString());
    }


    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getMkimportance() {
        return mkimportance;
    }

    public void setMkimportance(String mkimportance) {
        this.mkimportance = mkimportance;
    }

    /**
     * Gives a fresh note a placeholder title, empty tags and content, and both timestamps set to
     * now so toContentValue can format them. isDelete is set to 1, while _id, rid and cate_id stay
     * at their defaults.
     */
    public static Note newNote() {
        Note note = new Note();
        note.setTitle("未命名标题");
        note.setDelete(1);
        note.setTags("");
        note.setContent("");
        note.setCreateTime(new Date());
        note.setUpdateTime(new Date());
        return note;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
