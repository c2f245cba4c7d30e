/*
 * Describes one note attachment and turns it into a database row. Apart from plain accessors it
 * has two pieces of logic: getFile searches external storage in a fixed order of directories,
 * keyed first by the local note id and then by the note's rid looked up through MaiKuStorageV2,
 * and caches the first hit in the file field; toContentValue maps fields onto column names in a
 * ContentValues. getFile needs fileName and note_id set first, and toContentValue needs uploadTime
 * set because it formats it unconditionally.
 */
package com.quararex.inote.model;

import android.content.ContentValues;

import com.quararex.inote.Inote;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.util.IOUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AttachFile implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String rid; // 附件id
    private String fileName;// 附件原文件名。
    private String fileDownPath;// 附件服务器端下载地址
    /**
     * A non-zero value here lets isFileExists accept a candidate file even when its length on disk
     * is 0.
     */
    private double fileSize; // /附件大小
    private int fileType;
    private Date uploadTime;// 上传时间

    private String checksum;
    /**
     * Cached location; getFile overwrites it with the first candidate that passes its checks.
     */
    private File file;// 文件存储本地路径
    private long note_id;// 本地note表id
    private String version;
    /**
     * These four flags default to 0 and are written to the isFinish, isDelete, isUpdate and
     * operate columns by toContentValue.
     */
    private int isFinish = 0;
    private int isDelete = 0;
    private int isUpdate = 0;
    private int operate = 0;
    /**
     * When null, toContentValue substitutes Inote.getUserID() for the uid column.
     */
    private String userID;
    private String global_id;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getFinish() {
        return isFinish;
    }

    public void setFinish(int finish) {
        isFinish = finish;
    }

    public int getDelete() {
        return isDelete;
    }

    public void setDelete(int delete) {
        isDelete = delete;
    }

    public int getUpdate() {
        return isUpdate;
    }

    public void setUpdate(int update) {
        isUpdate = update;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public long getNote_id() {
        return note_id;
    }

    public void setNote_id(long note_id) {
        this.note_id = note_id;
    }

    public String getGlobal_id() {
        return global_id;
    }

    public void setGlobal_id(String global_id) {
        this.global_id = global_id;
    }

    /**
     * Search order: the cached file if it exists, then maiku/temp/fileName, then
     * maiku/cache/.localfile/note_id/fileName, then maiku/cache/.file/note_id/fileName, then the
     * same two cache folders keyed by the note's rid. Example: with note_id 42 and fileName a.jpg,
     * if only maiku/cache/.file/42/a.jpg passes isFileExists, that file is cached in the field and
     * returned. If nothing matches, the earlier field value is returned as is.
     */
    public File getFile() {
        File _file=null;
        // The cached file is accepted on exists() alone, without the size test that every other
        // candidate goes through in isFileExists.
        if (file!=null&&file.exists()) {
            _file = file;
        }else{
            _file = IOUtil.getExternalFile("maiku/temp/" + fileName);
            if (isFileExists(_file)) {
                file = _file;
            } else {
                //临时目录没有该文件，就找该note对应的缓存目录
                _file = IOUtil.getExternalFile("maiku/cache/.localfile/"+note_id+"/" + fileName);
                if(isFileExists(_file)){
                    file = _file;
                }else {
                    _file = IOUtil.getExternalFile("maiku/cache/.file/"+note_id+"/" + fileName);
                    if (isFileExists(_file)) {
                        file = _file;
                    } else {
                        // Reached only after all three note_id-based paths fail; costs a storage
                        // lookup of the note by its local id to obtain its rid.
                        Note note = MaiKuStorageV2.getNoteBy_ID(note_id);
                        if (note!=null) {
                            //再按笔记rid找 .localfile和.file目录
                            _file = IOUtil.getExternalFile("maiku/cache/.localfile/" +note.getRid()+"/"+ fileName);
                            if (isFileExists(_file)) {
                                file = _file;
                                // Returning here keeps the fallback assignment below from
                                // replacing the found file.
                                return _file;
                            }
                            _file = IOUtil.getExternalFile("maiku/cache/.file/" +note.getRid()+"/"+ fileName);
                            if (isFileExists(_file)) {
                                file = _file;
                                return _file;
                            }
                        }
                        // No candidate matched, so the result is the earlier field value, which
                        // the first check showed is either null or a file that does not exist.
                        _file = file;
                    }
                }
            }
        }
        return _file;
    }

    /**
     * 文件存在，并且记录的大小或文件长度不为0 才算存在。
     */
    private boolean isFileExists(File _file) {
        // exists() is required in both branches, so a missing file is never accepted. Example: an
        // existing 0-byte file passes when fileSize is 2048 but is rejected when fileSize is 0.
        return (_file.exists()&&getFileSize()!=0)||(_file.exists()&&_file.length()>0);
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }


    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDownPath() {
        return fileDownPath;
    }

    public void setFileDownPath(String fileDownPath) {
        this.fileDownPath = fileDownPath;
    }


    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }


    /**
     * Field names map onto different column names: fileName to filename, fileDownPath to filepath,
     * fileSize to filesize, fileType to filetype. id, checksum and the local file are not written.
     */
    public ContentValues toContentValue() {
        ContentValues value = new ContentValues();
        value.put("note_id", note_id);
        value.put("rid",rid);
        value.put("filename", fileName);
        value.put("filepath", fileDownPath);
        value.put("filesize", fileSize);
        value.put("filetype", fileType);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Formatted as yyyy-MM-dd HH:mm:ss with a new formatter on each call; there is no null
        // check, so uploadTime must be set before this method runs.
        value.put("uploadTime", dateFormat.format(uploadTime));
        value.put("version",version);
        // Falls back to the current user id from Inote when this attachment carries none.
        value.put("uid", userID == null?Inote.getUserID(): userID);
        value.put("operate", operate);
        value.put("isUpdate", isUpdate);
        value.put("isFinish", isFinish);
        value.put("isDelete", isDelete);
        value.put("global_id", global_id);
        return value;
    }

    @Override
    public String toString() {
        return "AttachFile{" +
                "id=" + id +
                ", rid='" + rid + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileDownPath='" + fileDownPath + '\'' +
                ", fileSize=" + fileSize +
                ", fileType=" + fileType +
                ", uploadTime=" + uploadTime +
                ", checksum='" + checksum + '\'' +
                ", file=" + file +
                ", note_id=" + note_id +
                ", version='" + version + '\'' +
                ", isFinish=" + isFinish +
                ", isDelete=" + isDelete +
                ", isUpdate=" + isUpdate +
                ", userID='" + userID +
                ", global_id=" + global_id + '\'' +
                '}';
    }

    public int getOperate() {
        return operate;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }
}
