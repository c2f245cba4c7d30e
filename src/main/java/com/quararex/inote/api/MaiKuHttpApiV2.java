package com.quararex.inote.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.inote.Inote;
import com.quararex.inote.control.AttachNotificationListener;
import com.quararex.inote.control.NotesVersionListener;
import com.quararex.inote.exception.ApiRequestErrorException;
import com.quararex.inote.exception.NotConnectException;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.Tag;
import com.quararex.inote.util.Base64;
import com.quararex.inote.util.EncryptUtil;
import com.quararex.inote.util.HttpUtil;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.Json;
import com.quararex.inote.util.LogAnalysisHelper;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Main Logic of Sdo Note API
 *
 */
public class MaiKuHttpApiV2 {

	public static final int SYNC_UP = 1;
	public static final int SYNC_DOWN = 2;
	/** notified once when a conflicting copy of a note has been created */
	private static NotesVersionListener notesVersionListener;
	/**
	 * whether updating an attachment failed
	 */
	public static boolean isUpdateFailed = false;

	public static NotesVersionListener getNotesVersionListener() {
		return notesVersionListener;
	}

	public static void setNotesVersionListener(NotesVersionListener noteVersion) {
		notesVersionListener = noteVersion;
	}

	/**
	 * format the remote data,combime the parent and the child
	 * 
	 * @param resultNodeArr
	 *            the array of remote data
	 * @param localCateList
	 *            the list of categories in the local data
	 * @return all the categories which needs to sync
	 */
	public static List<Category> mapRemoteCategoryList2LocalDB(
			JSONArray resultNodeArr, List<Category> localCateList)
			throws Exception {
		List<Category> cateList = new ArrayList<Category>();

		List<Category> childCategoryList = new ArrayList<Category>();// this
																		// list
																		// is
																		// used
																		// to
																		// make
																		// sure
																		// the
																		// parent
																		// is
																		// before
																		// the
																		// child
		Category cate = null;
		// find the parent categories
		for (int i = 0; i < resultNodeArr.length(); i++) {
			Json json = new Json(resultNodeArr.getJSONObject(i));
			String parentId = json.getString("parentId");
			if (!StringUtil.hasText(parentId)) {
				// find the information item from the local data
				for (Category localCate : localCateList) {
					String localCateRid = localCate.getRid();
					if (localCateRid != null
							&& localCateRid.equals(json.getString("id"))
							&& localCate.getFinish() == 0) {
						cate = localCate;
						break;
					}
				}
				if (cate == null) {
					cate = resultToCategory(json, cate);
				}
				cateList.add(cate);// the parent is before the child
				cate = null;
			}
		}

		// find the child Categories
		for (int i = 0; i < resultNodeArr.length(); i++) {
			Json json = new Json(resultNodeArr.getJSONObject(i));
			String parentId = json.getString("parentId");
			if (StringUtil.hasText(parentId)) {
				// find the information item from the local data
				for (Category localCate : localCateList) {
					String localCateRid = localCate.getRid();
					if (localCateRid != null
							&& localCateRid.equals(json.getString("id"))
							&& localCate.getFinish() == 0) {
						cate = localCate;
						break;
					}
				}
				if (cate == null) {
					cate = resultToCategory(json, cate);
				}
				childCategoryList.add(cate);
				cate = null;
			}
		}
		cateList.addAll(childCategoryList);// add the child Categories

		return cateList;
	}

	/**
	 * get the synchronize meta data
	 * 
	 * @return synchronize meta data
	 */
	public static String getSyncMetaDate() throws Exception {
		return HttpUtil
				.get("http://sync.notes.example/v1/metadata-and-note-categories");
	}

	public static String getSyncManualMetaDate() throws Exception {
		return HttpUtil.get("http://sync.notes.example/v1/metadata-and-note-categories?m=m");
	}
	
	public static String getSyncMetaLastUpdateTime() throws Exception {
		return HttpUtil
				.get("http://sync.notes.example/v2/Meta/GetLastUpdateTime");
	}
	
	public static String getAllNoteMeta() throws Exception{
		return HttpUtil
				.get("http://sync.notes.example/v1/metadata");
	}

	/**
	 * get splash information from the server
	 * 
	 * @return splash information
	 */
	public static String getSplashInfoData() throws Exception {
		return HttpUtil
				.get("http://download.notes.example/resource/download/android");
	}

	/**
	 * validate the network
	 * 
	 * @return true if the request got no result
	 */
	public static boolean validate302NetWork() throws Exception {
		boolean networkError = false;
		String result = null;
		try {
			result = HttpUtil
					.get("http://sync.notes.example/v1/");
		} catch (Exception e) {
		}
		if (result == null) {
			networkError = true;
		}
		return networkError;
	}

	/**
	 * check whether the category exists remotely
	 * 
	 * @return true if the remote category list contains the rid
	 */
	public static boolean getCategoryExist(String rid) throws Exception {
		String result = HttpUtil
				.get("http://sync.notes.example/v1/note-categories");
		return result.contains(rid);
	}

	/**
	 * get the remain space
	 * 
	 * @return the remain space
	 */
	public static long getRemainSpaceData() throws Exception {
		long remainQuota = -1;
		try {
			String result = HttpUtil
					.get("http://sync.notes.example/v1/Account/Metadata");

			if (StringUtil.isEmpty(result)) {
				return remainQuota;
			}

			JSONObject json = new JSONObject(result);
			long totalQuota = json.getLong("totalQuotaSize");
			long usedQuota = json.getLong("usedQuotaSize");
			remainQuota = totalQuota - usedQuota;
		} catch (Exception e) {
			Log.e("getRemainSpaceData","getRemainSpaceData",e);
		}
		return remainQuota;
	}

	/**
	 * get the User Info
	 * 
	 * @return user info
	 */
	public static UserInfo getUserInfo() throws Exception {
		UserInfo userInfo = null;
		try {
			String result = HttpUtil
					.get("http://sync.notes.example/v1/Account/Metadata");

			if (StringUtil.isEmpty(result)) {
				return userInfo;
			}
			userInfo = new UserInfo();
			JSONObject json = new JSONObject(result);
			userInfo.totalQuota = json.getLong("totalQuotaSize");
			userInfo.usedQuota = json.getLong("usedQuotaSize");
			userInfo.remainQuota = userInfo.totalQuota - userInfo.usedQuota;
			userInfo.isVip = json.getBoolean("isVip");
			userInfo.maxAttachmentSize = json.getLong("maxAttachmentSize");
		} catch (Exception e) {
			Log.e("getRemainSpaceData","getRemainSpaceData",e);
		}
		return userInfo;
	}

	/**
	 * update the User Info in the shared preferences
	 */
	public static void updateUserInfo(Context context) {
		try {
			UserInfo userInfo = getUserInfo();
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preference.edit();
			if (userInfo != null) {
				editor.putLong("total_quota"
						+ Inote.getUserID(), userInfo.totalQuota);
				editor.putLong("used_quota"
						+ Inote.getUserID(), userInfo.usedQuota);
				editor.putLong("remain_quota"
						+ Inote.getUserID(), userInfo.remainQuota);
				editor.putBoolean("is_vip"
						+ Inote.getUserID(), userInfo.isVip);
				editor.putLong("maxAttachmentSize"
						+ Inote.getUserID(), userInfo.maxAttachmentSize);
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * post category
	 * 
	 * @param category
	 *            category update to remote ,it must update locale before update
	 *            remote
	 * @return result
	 */
	public static Category postCategoryRemote(Category category)
			throws Exception {

		// **********update remote ****//
		JSONObject param = new JSONObject();
		param.put("name", category.getName());
		param.put("accessLevel",
				category.getAccessLevel() == 0 ? "private" : "public");
		long categorypid = category.get_pid();
		if (categorypid != 0) {
			Category pCategory = MaiKuStorageV2
					.getCategoryBy_ID(categorypid);
			String pid = "";
			if(pCategory != null){
				pid = pCategory.getRid();
			}
			param.put("parentId", pid);
		} else {
			param.put("parentId", "");
		}
		param.put("globalId", category.getGlobalId());
		String uri;
		if (category.getRid() == null) {
			uri = "http://sync.notes.example/v1/note-category";
		} else {
			uri = "http://sync.notes.example/v1/note-category/"
					+ category.getRid();
		}
		String result = null;

		try {
			result = HttpUtil.post(uri, category.getVersion(), param);
		} catch (ApiRequestErrorException e) {
			throw e;
		}

		if (result != null) {
			category = resultToCategory(new Json(result), category); // save
																		// remote
																		// return
																		// data
																		// to
																		// the
																		// local
																		// database
																		// category
		} else {
			category = null;
		}
		return category;
	}

	/**
	 * delete category
	 * 
	 * @param category
	 *            delete one category remote
	 */
	public static void deleteCategoryRemote(Category category) throws Exception {
			if (category != null
					&& !StringUtil.isEmpty(category
							.getRid())) {
				String uri = "http://sync.notes.example/v1/note-category/"
						+ category.getRid();
				HttpUtil.delete(uri, category.getVersion());
				MaiKuStorageV2.deleteCategoryByStatus(category,true);
			}
	}

	/**
	 * delete remote recycleNote
	 * 
	 * @param note
	 *            the note to delete remote
	 */
	public static int deleteRemoteRecyleNote(Note note) throws Exception {
		String uri = "http://sync.notes.example/v1.3/note/" + note.getRid();
		return HttpUtil.deleteNote(uri, note.getVersion());
	}

	/**
	 * synchronize the notes from the remote to the local database by
	 * comparing the meta data: notes missing locally or with another version
	 * are fetched, and local notes missing from the remote list are deleted
	 * forever.
	 * 
	 * @param context
	 *            used to broadcast the sync progress
	 * @param lastModifyNoteList
	 *            the remote meta data of the notes (id and version)
	 */
	public static void syncRemoteNoteByMetaDate(Context context,
			JSONArray lastModifyNoteList)
			throws Exception {
		List<String> ridList = new ArrayList<String>();
		int i = 0;
		int syncNotifactionCount = 0;
		Map<String, String> notesRidandVersionByUserID = MaiKuStorageV2
				.getNotesRidandVersionByUserID();
		for (i = 0; i < lastModifyNoteList.length(); i++) {
			JSONObject jsonObject = lastModifyNoteList.getJSONObject(i);
			String rid = jsonObject.getString("id");
			ridList.add(rid);
			String version = jsonObject.getString("version");

			if (notesRidandVersionByUserID.containsKey(rid)) {
				String versionTemp = notesRidandVersionByUserID.get(rid);
				if (versionTemp.equals(version)) {
					continue;
				}
			}
			try {
				getNoteRemote(rid, false);
			} catch(Error e){
				e.printStackTrace();
			} finally {
				syncNotifactionCount++;
				if (syncNotifactionCount % 10 == 0) {
					Intent intent = new Intent("com.sdo.note.sync");
					intent.putExtra("key",
							"servie_note_10_count");
					context.sendBroadcast(intent);
				}
			}
		}
		List<Note> needDeleteForeverNoteList = MaiKuStorageV2.getDeleteForeverNoteList(ridList);
		if (needDeleteForeverNoteList != null) {
			for (Note note : needDeleteForeverNoteList) {
				MaiKuStorageV2.deleteNoteByStatus(note, true);
			}
		}

	}

	/**
	 * get one note 
	 * 
	 * @param rid
	 *            the rid of the note
	 * @param isWebShareNote
	 *            whether the note is shared to the web
	 * @return the remote note
	 */
	public static Note getNoteRemote(String rid, boolean isWebShareNote)
			throws Exception {
		String uri = "http://sync.notes.example/v1.3/note/" + rid;
		Note note = resultToNote(HttpUtil.get(uri), null, SYNC_DOWN, isWebShareNote); // save
																						// remote
																						// return
																						// data
																						// to
																						// the
																						// local
																						// database
		return note;
	}
	
	/**
	 * report the push registration id to the server
	 * 
	 * @param registrationid
	 *            the push registration id of the device
	 * @return whether the server accepted it
	 */
	public static boolean reportPush(String registrationid) throws Exception {
		String uri = "http://sync.notes.example/v2/Device/Notify?NotifyProvider=JPush&NotifyKey=&NotifyToken="+registrationid;
		String result = HttpUtil.get(uri);
		return "true".equals(result);
	}

	/**
	 * get multipul notes update them to local database
	 * 
	 * @param rids
	 *            rids,multi rids splited by comma
	 * @param isWebShareNote
	 *            whether the rids are shared note to http note
	 */
	public static void getNotesRemote(String rids, boolean isWebShareNote)
			throws Exception {

		String uri = "http://sync.notes.example/v1/notes/" + rids;
		String result = HttpUtil.get(uri);
		JSONArray noteArray = new JSONArray(result);
		for (int i = 0; i < noteArray.length(); i++) {
			resultToNote(noteArray.getJSONObject(i), null,
					SYNC_DOWN, isWebShareNote);
		}

	}
	
	/**
	 * get one note from remote by ridd
	 * 
	 * @param rid
	 *            the rid of the note
	 * @return result
	 */
	private static Note getTempNoteRemote(String rid) throws Exception {
		String uri = "http://sync.notes.example/v1.3/note/" + rid;
		String result = HttpUtil.get(uri);
		return resultToNote(result);
	}
	
	/**
	 * get one attach from remote by attachrid
	 * 
	 * @param attachId
	 *            the rid of the attach
	 * @return result
	 */
	@SuppressWarnings("unused")
	private static String getTempAttachRemote(String attachId) throws Exception {
		String uri = "http://sync.notes.example/v2/note-attachment/" + attachId;
		return HttpUtil.get(uri);
	}

	/**
	 * get teh note content
	 * 
	 * @param note
	 *            get the content of the note with password
	 * @return the decoded content
	 */
	public static String getNoteContentByPwd(Note note) throws Exception {
		String uri = "http://sync.notes.example/v1.3/note/" + note.getRid();
		Map<String, String> map = new Hashtable<String, String>();
		String password = note.getPassword();
		
		map.put("X-Note-Password", password);
		String result = HttpUtil.getWithHeader(uri, map);
		JSONObject json = new JSONObject(result);
		return json.getString("content");
	}

	/**
	 * create a note
	 * 
	 * @param note
	 *            the note which will be created
	 * @return the result
	 */
	public static Note postNoteRemote(Note note) throws Exception {
		JSONArray tagJA = new JSONArray();

		String tag = note.getTags();
		if (StringUtil.hasText(tag)) {
			String[] tags = tag.split(",");
			for (String s : tags) {
				if (s != null && s.trim().length() > 0) {
					tagJA.put(s);
				}
			}
		}

		JSONObject param = new JSONObject();
		param.put("title", note.getTitle());
		param.put("content", note.getContent());
		param.put("tags", tagJA);
		// check the category exist
		Category category = MaiKuStorageV2
				.getCategoryBy_ID(note.getCate_id());
		if (category == null) {
			category = MaiKuStorageV2.getDefaultCategory();
		}
		param.put("categoryId", category.getRid());
		String sourceUrl = note.getSourceUrl();
		if (sourceUrl == null) {
			sourceUrl = "";
		}
		param.put("sourceUrl", sourceUrl);
		String mkimportance = note.getMkimportance();
		int imp = 0;	
		if(mkimportance != null && !"0".equals(mkimportance)){
			imp = 1;
		}
		param.put("importance",imp);		
		param.put("updateTime", coverDate2StringFormat(note.getUpdateTime()));
		param.put("createTime", coverDate2StringFormat(note.getCreateTime()));
		param.put("deleted", note.getDelete() == 1);
		param.put("globalId", note.getGlobalId());
		String uri;
		String result = null;
		Map<String, String> map = new Hashtable<String, String>();
		if (note.getRid() == null) {
			uri = "http://sync.notes.example/v1.3/note";
		} else {
			uri = "http://sync.notes.example/v1.3/note/" + note.getRid();
		}
    	//the password of the encrypted note
		if (note.getEncrypted() == 1) {
			param.put("passwordHint", note.getPasswordHint());			
			
			String password = note.getPassword();			
			param.put("encrypted", true);			
			if(StringUtil.hasText(password)){
				String tempPwd = "";
                tempPwd = encodePassword(password);
				tempPwd = "password=" + tempPwd;
				map.put("X-Update-Control", tempPwd);
				//encode the password
				password = encodePassword(password);
			} else {
				map.put("X-Update-Control", "skip-content");
			}
			param.put("password", password);					
			
		} else {
			param.put("encrypted", false);
		}

		try {
			result = HttpUtil.postWithHeader(uri, note.getVersion(), param, map);
		} catch (ApiRequestErrorException e) {
			Log.e("ApiRequestErrorException","ApiRequestErrorException",e);
			
			String errorCode = e.errorCode;
			if (errorCode.equals("404")) {// category has been deleted
				Category defaultCategory = MaiKuStorageV2.getDefaultCategory();
				note.setCate_id(defaultCategory.get_ID());// move to the defaultCategory
				param.put("categoryId", defaultCategory.getRid());
				result = HttpUtil.postWithHeader("http://sync.notes.example/v1.3/note", null, param, map);
				
			} else if (errorCode.equals("412")) {
				// cost effort to see if content is equal with the
				// remote
				Note tempNote = getTempNoteRemote(note.getRid());
				if (tempNote.getCheckSum() != null
						&& tempNote.getCheckSum().equals(note.getCheckSum())) {
					try {
						result = HttpUtil.postWithHeader(uri,
								tempNote.getVersion(), param, map);
					} catch (ApiRequestErrorException e2) {
						 tempNote = getTempNoteRemote(note
	                                .getRid());
						try {
							result = HttpUtil.postWithHeader(uri,
									tempNote.getVersion(), param, map);
						} catch (ApiRequestErrorException e3) {
							errorCode = e3.errorCode;
							if (errorCode.equals("409")) {
								if (!getCategoryExist(category.getRid())) {
									// remove the content of category
									// and recreate a category
									category.setRid(null);
									category = postCategoryRemote(category);
									param.put("categoryId", category.getRid());
									result = HttpUtil.postWithHeader("http://sync.notes.example/v1.3/note", null, param, map);
								}
							}
						}
					}
				} else {
					String newGlobalId = Utils.makeGUID(Consts.Attr.NOTE);// new guid
					note.setRid("");// clear the rid so the note is created
									// as a new one
					note.setVersion("");
					note.setUserID(Inote.getUserID());

					note.setTitle(note.getTitle() + "（内容副本）");
					note.setGlobalId(newGlobalId);

					MaiKuStorageV2.updateNoteConflict(note);// update
																// the
																// local
																// data
					param.remove("globalId");
					param.put("globalId", newGlobalId);
					param.put("id", "");
					param.put("title", note.getTitle());
					// create a new note
					result = HttpUtil.postWithHeader(
							"http://sync.notes.example/v1.3/note", null, param, map);
					if (!StringUtil.hasText(result)) {
						note = null;
					} else {
						note = resultToNote(result, note, SYNC_UP, false);// save
																	// remote
																	// return
																	// data to
																	// the local
																	// database
						if (notesVersionListener != null) {
							notesVersionListener.showNoteVersionTips();
							notesVersionListener = null;
						}
						return note;
					}
				}
			} else if (errorCode.equals("409")) {
				MaiKuLog.d("InoteLog", "get error code 409");
				String uri2 = "http://sync.notes.example/v1.3/note/" + note.getGlobalId();
				if (!TextUtils.isEmpty(uri2)) {
					// has the same globalid
					MaiKuLog.d("InoteLog",
							"get error code 409 has the same globalid");
					String newGlobalId = Utils.makeGUID(Consts.Attr.NOTE); // new guid
					note.setRid("");// clear the rid so the note is created
									// as a new one
					note.setVersion("");
					note.setUserID(Inote.getUserID());

					note.setTitle(note.getTitle() + "（内容副本）");
					note.setGlobalId(newGlobalId);

					MaiKuStorageV2.updateNoteConflict(note);// update the note after
															// 409
					param.remove("globalId");
					param.put("globalId", newGlobalId);
					param.put("id", "");
					param.put("title", note.getTitle());
					result = HttpUtil.postWithHeader(
							"http://sync.notes.example/v1.3/note", null, param, map);
					if (!StringUtil.hasText(result)) {
						note = null;
					} else {
						note = resultToNote(result, note, SYNC_UP, false);// save
																	// remote
																	// return
																	// data
																	// to
																	// the
																	// local
																	// database
						if (notesVersionListener != null) {
							notesVersionListener.showNoteVersionTips();
							notesVersionListener = null;
						}
						return note;
					}
				} else {
					if (!getCategoryExist(category.getRid())) {
						category.setRid(null);
						category = postCategoryRemote(category);
						param.put("categoryId", category.getRid());
						result = HttpUtil.postWithHeader("http://sync.notes.example/v1.3/note", null, param, map);
					}					
				}

			}

		} catch (NotConnectException e) {
			e.printStackTrace();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!StringUtil.hasText(result)) {
			note = null;
		} else {
			note = resultToNote(result, note, SYNC_UP, false); // save remote return
			// data to the local
			// database
		}

		return note;
	}

	private static String encodePassword(String password)
			throws UnsupportedEncodingException {
		byte[] passwordBytes = password.getBytes("US-ASCII");
		return Base64.encodeBytes(passwordBytes);
	}
	
	/**
	 * delete notes synchronously in recycle note(mark delete)
	 * 
	 * @param note
	 *            notes which will be deleted
	 */
	public static void recyleNoteRemote(Note note) throws Exception {
		note.setDelete(1);
		postNoteRemote(note);

	}

	
	/**
	 * upload an updated Attach File with notification progress
	 * 
	 * @param attachFile
	 *            attachFile which will be uploaded
	 */
	public static void postUpdateAttachFileWithProgress(Context context, AttachFile attachFile,
			AttachNotificationListener attachNotificationListener, int type) throws Exception {
		isUpdateFailed = false;	
		Note note = MaiKuStorageV2.getNoteBy_ID(attachFile
				.getNote_id());
		if (note == null) {// note has been deleted
			MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
			return;
		} else {
			// note has been set to be deleted forever
			if (note.getDelete() == 2) {
				MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
				return;
			}
		}
		File attachfile = attachFile.getFile();
		if (attachfile == null) {// file does not exist
			MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
			return;
		} else {
			// note rid does not exist,must create the note first, or else
			// can not
			// upload the document
			if (note.getRid() == null) {
				return;
			}
		}

		// read from file
		String filePath = attachfile.getPath();
		File file = new File(filePath);
		if (file == null || !file.exists()) {
			return;
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("noteId", note.getRid());
		jsonObject.put("type", attachFile.getFileType() == 0 ? "attachment"
				: "embedded");
		jsonObject.put("uploadTime",
				coverDate2StringFormat(attachFile.getUploadTime()));
		jsonObject.put("filename", attachFile.getFileName());
		jsonObject.put("version",attachFile.getVersion());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("attachment", jsonObject.toString()));
		String result = null;
		InputStream is = null;
		try {
			is = HttpUtil
					.uploadFile(
							"http://sync.notes.example/v2/note-attachment/" + attachFile.getRid(),
							params, new FileInputStream(file), "file",
							attachFile.getFileName(), attachNotificationListener,
							(int) file.length(),attachFile.getVersion(), type);

			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				bs.write(buffer, 0, length);
				bs.flush();
			}
			result = bs.toString();
		} catch (SocketTimeoutException e) {
			isUpdateFailed = true;
			// network timeout
			if(attachNotificationListener != null){
				attachNotificationListener.refreshAttachNotification(
						type, 100);					
				attachNotificationListener.failAttachNotification(
						type, attachFile.getFileName());
			}		
		} catch (ApiRequestErrorException e){
			Log.e("postUpdateAttachFileWithProgress","ApiRequestErrorException",e);
			String error = e.errorCode;
			if("412".equals(error)){
					// version conflict: upload the file as a new attachment
					AttachFile copeAttachFile = MaiKuStorageV2.addFileToAttachFileList(file, note, context);
					postAttachFileWithProgress(context, copeAttachFile, attachNotificationListener, 
							MaiKuSyncService.ADD);
			} else {
				isUpdateFailed = true;
			}
		}
		catch (Exception e) {
			isUpdateFailed = true;
			if(attachNotificationListener != null){
				attachNotificationListener.refreshAttachNotification(
						type, 100);					
				attachNotificationListener.failAttachNotification(
						type, attachFile.getFileName());
			}		
		} finally {
			if(attachNotificationListener != null){
				attachNotificationListener.refreshAttachNotification(
						type, 100);
			}	
			if (is != null) {
				is.close();
			}
		}

		if (result != null) {
			JSONObject json = new JSONObject(result);
			int errorCode = 0;
			try{
				errorCode = json.getInt("errorCode");
			}catch(Exception e){
				
			}

			if (errorCode != 0) { // can not upload, for file size exceeds max
									// file size or remain quota is not
									// enough
				int subcode = json.getInt("subCode");
				if(attachNotificationListener != null){					
					attachNotificationListener.refreshAttachNotification(
							type, 100);											
					attachNotificationListener.noSpaceOrFileLarge(subcode);					
				}

			} else {
				// get the version
				if (json.getString("filename") != null) {
					resultToAttach(json, attachFile, false);
					attachFile.setNote_id(note.get_ID());
					MaiKuStorageV2.updateAttachFile(attachFile);
				}
				// refresh the picture path of the note
				MaiKuStorageV2.refreshPicurl(note.get_ID());
			}

		}

	}
	
	/**
	 * upload Attach File with notification progress
	 * 
	 * @param attachFile
	 *            attachFile which will be uploaded
	 */
	public static void postAttachFileWithProgress(Context context, AttachFile attachFile,
			AttachNotificationListener attachNotificationListener, int type) throws Exception {

		Note note = MaiKuStorageV2.getNoteBy_ID(attachFile
				.getNote_id());
		if (note == null) {// note has been deleted
			MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
			return;
		} else {
			// note has been set to be deleted forever
			if (note.getDelete() == 2) {
				MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
				return;
			}
		}
		File attachfile = attachFile.getFile();
		if (attachfile == null) {// file does not exist
			MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
			return;
		} else {
			// note rid does not exist,must create the note first, or else
			// can not
			// upload the document
			if (note.getRid() == null) {			
				MaiKuStorageV2.deleteAttachByStatus(attachFile,true);	
				return;
			}
		}

		// read from file
		String filePath = attachfile.getPath();
		File file = new File(filePath);
		if (file == null || !file.exists()) {
			return;
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("noteId", note.getRid());
		jsonObject.put("type", attachFile.getFileType() == 0 ? "attachment"
				: "embedded");
		jsonObject.put("uploadTime",
				coverDate2StringFormat(attachFile.getUploadTime()));
		jsonObject.put("filename", attachFile.getFileName());
		jsonObject.put("globalId", attachFile.getGlobal_id());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("attachment", jsonObject.toString()));
		String result = null;
		InputStream is = null;
		try {
			is = HttpUtil
					.uploadFile(
							"http://sync.notes.example/v2/note-attachment",
							params, new FileInputStream(file), "file",
							attachFile.getFileName(), attachNotificationListener,
							(int) file.length(),null, type);

			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				bs.write(buffer, 0, length);
				bs.flush();
			}
			result = bs.toString();
			MaiKuSyncService.sizeRemain -= attachFile.getFileSize();
		} catch (SocketTimeoutException e) {
			// network timeout
			if(attachNotificationListener != null){
				attachNotificationListener.refreshAttachNotification(
						type, 100);					
				attachNotificationListener.failAttachNotification(
						type, attachFile.getFileName());
			}		
		} 
		catch (Exception e) {
			Log.e("postAttachFileWithProgress","postAttachFileWithProgress",e);
			if(attachNotificationListener != null){
				attachNotificationListener.refreshAttachNotification(
						type, 100);					
				attachNotificationListener.failAttachNotification(
						type, attachFile.getFileName());
			}		
		} finally {
			if (is != null) {
				is.close();
			}
		}

		if (result != null) {
			JSONObject json = new JSONObject(result);
			int errorCode = 0;
			try{
				errorCode = json.getInt("errorCode");
			}catch(Exception e){
				
			}

			if (errorCode != 0) { // can not upload, for file size exceeds max
									// file size or remain quota is not
									// enough
				int subcode = json.getInt("subCode");
				if(attachNotificationListener != null){					
					attachNotificationListener.refreshAttachNotification(
							type, 100);											
					attachNotificationListener.noSpaceOrFileLarge(subcode);					
				}

			} else {
				// get the note version
				if(json.getString("noteId") != null){
					String newNoteVersion = json.getString("noteVersion");
					note.setVersion(newNoteVersion);
					MaiKuStorageV2.updateNote(note);
				}
				
				// get the version
				if (json.getString("filename") != null) {
					resultToAttach(json, attachFile, false);
					attachFile.setNote_id(note.get_ID());
					MaiKuStorageV2.updateAttachFile(attachFile);
				}
				// refresh the picture path of the note
				MaiKuStorageV2.refreshPicurl(note.get_ID());
			}

		}

	}

	/**
	 * delete attach file in the notes
	 * 
	 * @param attachFile
	 *            attachFile which will be deleted
	 */
	public static void deleteAttachRemote(AttachFile attachFile)
			throws Exception {
			String uri = "http://sync.notes.example/v2/note-attachment/"
					+ attachFile.getRid();
			HttpUtil.delete(uri, attachFile.getVersion());
			// delete local attach
			MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
	}

	/**
	 * user login
	 * 
	 * @param productId
	 *            product id
	 * @param authId
	 *            device id
	 * @return result
	 */
	public static Json userLogin(String productId, String authId)
			throws Exception {
		JSONObject param = new JSONObject();
		param.put("productId", productId);
		param.put("authId", authId);
		String result = HttpUtil.post(
				"http://sync.notes.example/v1/account/authenticate", null,
				param);
		JSONObject json = new JSONObject(result);
		return new Json(json);
	}

	/**
	 * user login OA
	 * 
	 * @param sessionID
	 *            SessionID
	 * @return result
	 */
	public static Json userLoginOA(String sessionID) throws Exception {
		String url = "http://passport.notes.example/service/mobileauthenticate?type=woav2&appid=YOUR_APP_ID&sessionId="
				+ sessionID.replaceAll("\n", "");
		String result = HttpUtil.post(url, null, null);
		JSONObject json = new JSONObject(result);
		return new Json(json);
	}

	/**
	 * user login OwnerOA
	 * 
	 * @param authType
	 *            authentication type
	 * @param userName
	 *            user name
	 * @param userPwd
	 *            password
	 * @return result
	 */
	public static Json userLoginOwnerOA(String authType, String userName,
			String userPwd) throws Exception {
		String url = "http://passport.notes.example/service/mobileauthenticate?type="
				+ authType + "&username=" + userName + "&password=" + userPwd;
		String result = HttpUtil.post(url, null, null);
		JSONObject json = new JSONObject(result);
		return new Json(json);
	}

	/**
	 * user login Other Accounts
	 * 
	 * @param url
	 *            the login url of the other account
	 * @return result
	 */
	public static Json userLoginOtherAccounts(String url) throws Exception {
		String result = HttpUtil.post(url, null, null);
		JSONObject json = new JSONObject(result);
		return new Json(json);
	}

	/**
	 * user register
	 * 
	 * @param username
	 *            User name
	 * @param password
	 *            password
	 * @return result
	 */
	public static Json userEmailRegister(String username, String password)
			throws Exception {
		String url = "http://passport.notes.example/service/register?type=email&username="
				+ username + "&password=" + password;
		String result = HttpUtil.post(url, null, null);
		JSONObject json = new JSONObject(result);
		return new Json(json);
	}

	/**
	 * user re-login,user login with userId
	 * 
	 * @param productId
	 *            product id
	 * @param authId
	 *            device id
	 * @param userId
	 *            user id
	 * @return result
	 */
	public static Json userLoginWithUserId(String productId, String authId,
			String userId) throws Exception {
		JSONObject param = new JSONObject();
		param.put("productId", productId);
		param.put("authId", authId);
		param.put("userId", userId);
		String result = HttpUtil.post(
				"http://sync.notes.example/v1/account/authenticate", null,
				param);
		JSONObject json = new JSONObject(result);
		return new Json(json);
	}

	/**
	 * post log info to the server
	 * 
	 * @param url
	 *            the url the encrypted log items are posted to
	 * @return the result of the server, empty if there is no log item
	 * @throws Exception
	 */
	public static String postLogInfo(String url) throws Exception {
		String datas = LogAnalysisHelper.getAllLogItems();
		String result = "";
		if (StringUtil.hasText(datas)) {
			String entity = EncryptUtil.getEncryptTextByUrl(url, datas);
			result = HttpUtil.postEncryEntity(url, entity);
		}
		return result;
	}

	/**
	 * get qr code
	 * 
	 */
	public static byte[] getQRCode() {
		String url = "http://passport.notes.example/wx/bind";
		Map<String, String> map = new HashMap<String, String>();
		map.put("accept", "application/json");
		byte[] qrByte = null;
		String result = null;
		Json json = null;
		try {
			result = HttpUtil.getWithHeader(url, map);
			MaiKuLog.d("InoteLog", "get qrcode result =" + result);
			if (!TextUtils.isEmpty(result)) {
				json = new Json(result);
				qrByte = Base64.decode(json.getString("QRB64"));
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ApiRequestErrorException e) {
			e.printStackTrace();
		} catch (NotConnectException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qrByte;
	}


	/**
	 * Convert a standard UTC time to Beijing time
	 * 
	 * @param utc_date
	 *            the UTC time needs converting
	 */
	private static Date coverString2DateFormat(String utc_date)
			throws ParseException {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
				Locale.CHINA);
		Date date = df.parse(utc_date);
		date.setTime(date.getTime() + 8 * 60 * 60 * 1000);
		return date;
	}

	/**
	 * Convert the local time to UTC time
	 * 
	 * @param date
	 *            create/modify time of local notes
	 */
	private static String coverDate2StringFormat(Date date) {
		date.setTime(date.getTime() - 28800000L);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
				Locale.CHINA);
		return df.format(date);
	}

	/**
	 * create or update the category to the database
	 * 
	 * @param json
	 *            remote data
	 * @param category
	 *            the category that need to be updated
	 */
	public static Category resultToCategory(Json json, Category category) {

		String rid = json.getString("id");
		String name = json.getString("name");
		String accessLevel = json.getString("accessLevel");

		int level = "private".equals(accessLevel) ? 0 : 1;
		if (category == null) {
			Category temp = MaiKuStorageV2
					.getCategoryByRid(rid);
			if (temp != null) {
				category = temp;
			} else {
				temp = MaiKuStorageV2.getLocalCategoryByName(name,
		                level);
				if(temp != null){
					category = temp;
				} else {
					category = new Category();
				}
			}
		}
		String version = json.getString("version");

		category.setAccessLevel(level);
		category.setName(name);
		category.setRid(rid);

		// get the parent category
		String nodeParent = json.getString("parentId");
		Category categoryParent = null;
		categoryParent = MaiKuStorageV2
				.getCategoryByRid(nodeParent);

		if (categoryParent != null) {
			category.set_pid(categoryParent.get_ID());
		} else {
			category.set_pid(0);
		}

		String type = json.getString("type");
		int defaultTag;
		if (type.equals("default")) {
			defaultTag = 1;
		} else if (type.equals("normal")) {
			defaultTag = 0;
		} else {
			defaultTag = 2;
		}

		category.setDefault(defaultTag);
		category.setFinish(0);
		category.setUpdate(0);

		category.setUserID(json.getString("userId"));

		category.setGlobalId(json.getString("globalId"));

		if (category.get_ID() == 0) {
			category.setVersion(version);
			MaiKuStorageV2.addCategory(category);
		} else {
			category.setVersion(version);
			MaiKuStorageV2.updateCategory(category);
		}
		return category;
	}

	/**
	 * create or update the note in the database
	 * 
	 * @param result
	 *            remote data
	 * @param note
	 *            the note that needs to be updated
	 * @param syncType
	 *            SYNC_UP or SYNC_DOWN
	 * @param WebShareNote
	 *            whether the note is shared to the web
	 * @return the note that needs to be updated
	 */
	private static Note resultToNote(String result, Note note, int syncType, boolean WebShareNote) throws Exception {
		Json json;
		// get the note infomation from the json

		if (!MaiKuSyncService.alive && !WebShareNote) {
			return null;
		} else {
			json = new Json(result);

		}

		String rid = json.getString("id");

		if (note == null) {
			Note temp = MaiKuStorageV2.getNoteByRid(rid);
			if (temp != null) {
				note = temp;
			} else {
				note = new Note();
			}
		}

		note.setRid(rid);
		note.setTitle(json.getString("title"));

		// update tags
		JSONArray tags = json.getJson().getJSONArray("tags");
		if (tags.length() > 0) {
			String tag = tags.join(",").replaceAll("\"", "");
			note.setTags(tag);
			for (String tagTemp : note.getTags().split(",")) {
				MaiKuStorageV2.addTag(new Tag(tagTemp));
			}
		} else {
			note.setTags("");
		}

		note.setCreateTime(coverString2DateFormat(json.getString("createTime")));
		note.setUpdateTime(coverString2DateFormat(json.getString("updateTime")));
		note.setSourceUrl(json.getString("sourceUrl"));
		note.setMkimportance(json.getString("importance"));
		note.setVersion(json.getString("version"));
		note.setUserID(json.getString("userId"));

		// whether the note is encrypted
		boolean isEncrypted = json.getBoolean("encrypted");
		note.setEncrypted(isEncrypted ? 1 : 0);

		// save the password of the note in the database
		String password = json.getString("password");
		if (password != null && password.length() > 0) {
			note.setPassword(password);
		}

		// save the password_hint of the note in the database
		String passwordHint = json.getString("passwordHint");
		note.setPasswordHint(passwordHint);

		// get the content from the json
		String content = json.getString("content");
		if (syncType == SYNC_DOWN) {
			note.setContent(content == null ? "" : content);
			note.setGlobalId(json.getString("globalId"));
		} else {
			content = note.getContent();
			note.setGlobalId(rid);
		}

		// get the md5 value of the note
		note.setCheckSum(StringUtil.md5(content));

		if (!isEncrypted && content != null && content.trim().length() > 0) {
			String summary = Jsoup.parse(content).text();
			if (summary != null && summary.trim().length() > 0) {
				if (summary.length() > 300) {
					summary = summary.substring(0,
							300);
				}
				note.setSummary(summary);
			}
		}
		// get whether the note is deleted
		boolean isNoteDelete = json.getBoolean("deleted");
		note.setDelete(isNoteDelete ? 1 : 0);

		// get category
		String categoryRid = json.getString("categoryId");
		Category category = MaiKuStorageV2
				.getCategoryByRid(categoryRid);
		if (category != null) {
			note.setCate_id(category.get_ID());
		}

		if (!MaiKuSyncService.alive && !WebShareNote) {
			return null;
		} else {
			if (note.get_ID() == 0) {
				MaiKuStorageV2.addNote(note);
			} else {
				MaiKuStorageV2.updateNote(note);
			}
		}

		// get attach
		JSONArray attachArr = json.getJson().getJSONArray("attachments");
		List<AttachFile> onlineAttachList = new ArrayList<AttachFile>();

		for (int i = 0; i < attachArr.length(); i++) {
			JSONObject jsonObject = attachArr.getJSONObject(i);
			AttachFile af = MaiKuStorageV2
					.getAttachFileByRid(jsonObject.getString("id"));
			if (af == null) {
				af = resultToAttach(jsonObject, null, true);
				af.setNote_id(note.get_ID());
				try {
					IOUtil.moveLocalCacheFile2RemoteCacheFolder(note, af);
					MaiKuStorageV2.addAttachFile(af);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				af = resultToAttach(jsonObject, af, true);
				af.setNote_id(note.get_ID());
				String attachVersion = jsonObject.getString("version");
				if (attachVersion != null
						&& !attachVersion.equals(af.getVersion())) {
					MaiKuStorageV2.updateAttachFile(af);
				}
			}
			onlineAttachList.add(af);
		}

		// delete the attach that has been deleted in the note
		List<AttachFile> localAttachList = MaiKuStorageV2
				.getAttachFileListByNote_ID(note.get_ID());
		for (AttachFile attachFile : localAttachList) {
			if (attachFile.getRid() != null) {
				boolean isDeleteAttach = true;
				for (AttachFile f : onlineAttachList) {
					if (f.getRid().equals(attachFile.getRid())) {
						isDeleteAttach = false;
						break;
					}
				}
				if (isDeleteAttach) {
					MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
				}
			}
		}

		// refresh the picture path of the note
		MaiKuStorageV2.refreshPicurl(note.get_ID());
		return note;
	}
	
	/**
	 * create or update the note in the database
	 * 
	 * @param result
	 *            remote data
	 * @param note
	 *            the note that needs to be updated
	 * @param syncType
	 *            SYNC_UP or SYNC_DOWN
	 * @param WebShareNote
	 *            whether the note is shared to the web
	 * @return the note that needs to be updated
	 */
	private static Note resultToNote(JSONObject result, Note note, int syncType, boolean WebShareNote) throws Exception {

		// get the note infomation from the json
		if (!MaiKuSyncService.alive && !WebShareNote) {
			return null;
		} 

		Json json = new Json(result);
		String rid = json.getString("id");

		if (note == null) {
			Note temp = MaiKuStorageV2.getNoteByRid(rid);
			if (temp != null) {
				note = temp;
			} else {
				note = new Note();
			}
		}

		note.setRid(rid);
		note.setTitle(json.getString("title"));

		// update tags
		JSONArray tags = json.getJson().getJSONArray("tags");
		if (tags.length() > 0) {
			String tag = tags.join(",").replaceAll("\"", "");
			note.setTags(tag);
			for (String tagTemp : note.getTags().split(",")) {
				MaiKuStorageV2.addTag(new Tag(tagTemp));
			}
		} else {
			note.setTags("");
		}

		note.setCreateTime(coverString2DateFormat(json.getString("createTime")));
		note.setUpdateTime(coverString2DateFormat(json.getString("updateTime")));
		note.setSourceUrl(json.getString("sourceUrl"));
		note.setMkimportance(json.getString("importance"));
		note.setVersion(json.getString("version"));
		note.setUserID(json.getString("userId"));

		// whether the note is encrypted
		boolean isEncrypted = json.getBoolean("encrypted");
		note.setEncrypted(isEncrypted ? 1 : 0);

		// save the password of the note in the database
		String password = json.getString("password");
		if (password != null && password.length() > 0) {
			note.setPassword(password);
		}

		// save the password_hint of the note in the database
		String passwordHint = json.getString("passwordHint");
		if (passwordHint != null && passwordHint.length() > 0) {
			note.setPasswordHint(passwordHint);
		}
		// get the content from the json
		String content = json.getString("content");
		if (syncType == SYNC_DOWN) {
			note.setContent(content == null ? "" : content);
		} else {
			content = note.getContent();
		}

		// get the md5 value of the note
		note.setCheckSum(StringUtil.md5(content));

		if (!isEncrypted && content != null && content.trim().length() > 0) {
			String summary = Jsoup.parse(content).text();
			if (summary != null && summary.trim().length() > 0) {
				if (summary.length() > 300) {
					summary = summary.substring(0,
							300);
				}
				note.setSummary(summary);
			}
		}
		// get whether the note is deleted
		boolean isNoteDelete = json.getBoolean("deleted");
		note.setDelete(isNoteDelete ? 1 : 0);

		// get category
		String categoryRid = json.getString("categoryId");
		Category category = MaiKuStorageV2
				.getCategoryByRid(categoryRid);
		if (category != null) {
			note.setCate_id(category.get_ID());
		}

		if (!MaiKuSyncService.alive && !WebShareNote) {
			return null;
		} else {
			if (note.get_ID() == 0) {
				MaiKuStorageV2.addNote(note);
			} else {
				MaiKuStorageV2.updateNote(note);
			}
		}

		// get attach
		JSONArray attachArr = json.getJson().getJSONArray("attachments");
		List<AttachFile> onlineAttachList = new ArrayList<AttachFile>();

		for (int i = 0; i < attachArr.length(); i++) {
			JSONObject jsonObject = attachArr.getJSONObject(i);
			AttachFile af = MaiKuStorageV2
					.getAttachFileByRid(jsonObject.getString("id"));
			if (af == null) {
				af = resultToAttach(jsonObject, null, true);

				af.setNote_id(note.get_ID());

				try {
					IOUtil.moveLocalCacheFile2RemoteCacheFolder(note, af);
					MaiKuStorageV2.addAttachFile(af);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				af = resultToAttach(jsonObject, af, true);
				af.setNote_id(note.get_ID());
				String attachVersion = jsonObject.getString("version");
				if (attachVersion != null
						&& !attachVersion.equals(af.getVersion())) {
					MaiKuStorageV2.updateAttachFile(af);
				}
			}
			onlineAttachList.add(af);
		}

		// delete the attach that has been deleted in the note
		List<AttachFile> localAttachList = MaiKuStorageV2
				.getAttachFileListByNote_ID(note.get_ID());
		for (AttachFile attachFile : localAttachList) {
			if (attachFile.getRid() != null) {
				boolean isDeleteAttach = true;
				for (AttachFile f : onlineAttachList) {
					if (f.getRid().equals(attachFile.getRid())) {
						isDeleteAttach = false;
						break;
					}
				}
				if (isDeleteAttach) {
					MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
				}
			}
		}

		// refresh the picture path of the note
		MaiKuStorageV2.refreshPicurl(note.get_ID());
		return note;
	}

	/**
	 * convert the remote data of a note for conflict resolution, without
	 * saving it to the local database
	 * 
	 * @param result
	 *            remote data
	 * @return the converted note, null if there is no data
	 */
	private static Note resultToNote(String result) throws Exception {

		if (result == null) {
			return null;
		} else {
			Note note = new Note();

			Json json = new Json(result);
			String note_rid = json.getString("id");
			note.setRid(note_rid);
			note.setTitle(json.getString("title"));

			// update tags
			JSONArray tags = json.getJson().getJSONArray("tags");
			if (tags.length() > 0) {
				String tag = tags.join(",").replaceAll("\"", "");
				note.setTags(tag);
			} else {
				note.setTags("");
			}

			note.setCreateTime(coverString2DateFormat(json.getString("createTime")));
			note.setUpdateTime(coverString2DateFormat(json.getString("updateTime")));
			note.setVersion(json.getString("version"));
			note.setSourceUrl(json.getString("sourceUrl"));
			note.setMkimportance(json.getString("importance"));
			note.setUserID(json.getString("userId"));
			Boolean isEncrypted = json.getBoolean("encrypted");
			note.setEncrypted(isEncrypted ? 1 : 0);

			String content = json.getString("content");
			note.setContent(content);

			note.setCheckSum(StringUtil.md5(content));

			if (!isEncrypted && content != null && content.trim().length() > 0) {
				String summary = Jsoup.parse(content).text();
				if (summary != null && summary.trim().length() > 0) {
					if (summary.length() > 300) {
						summary = summary.substring(0,
								300);
					}
					note.setSummary(summary);
				}
			}

			String passwordHint = json.getString("passwordHint");
			note.setPasswordHint(passwordHint);

			boolean isNoteDelete = json.getBoolean("deleted");
			note.setDelete(isNoteDelete ? 1 : 0);

			// get category
			String categoryRid = json.getString("categoryId");
			Category category = MaiKuStorageV2
					.getCategoryByRid(categoryRid);
			if (category != null) {
				note.setCate_id(category.get_ID());
			}

			// get attach
			JSONArray attachArr = json.getJson().getJSONArray("attachments");
			List<AttachFile> onlineAttachList = new ArrayList<AttachFile>();

			for (int i = 0; i < attachArr.length(); i++) {
				JSONObject jsonObject = attachArr.getJSONObject(i);
				String rid = jsonObject.getString("id");

				AttachFile af = MaiKuStorageV2
						.getAttachFileByRid(rid);
				if (af == null) {
					af = resultToAttach(jsonObject, null, true);
					af.setNote_id(note.get_ID());
				}
				onlineAttachList.add(af);
			}

			note.setAttachFiles(onlineAttachList);
			// refresh the picture path of the note
			MaiKuStorageV2.refreshPicurl(note.get_ID());
			return note;
		}
	}

	/***
	 * generate local storage class
	 * 
	 * @param json
	 *            the json which will be conveted to the AttachFile
	 * @param attach
	 *            the attachFile which will be updated
	 * @param checkUpdate
	 *            whether to delete the cached file when the version changed
	 * @return AttachFile
	 */
	private static AttachFile resultToAttach(JSONObject json, AttachFile attach,
			boolean checkUpdate) throws JSONException, ParseException {
		if (attach == null) {
			attach = new AttachFile();
			attach.setGlobal_id(json.getString("globalId"));
		}

		// get the version
		if (checkUpdate) {
			// whether the version is updated
			if (StringUtil.hasText(attach.getVersion())
					&& !json.get("version").equals(attach.getVersion())) {
				File attachFile = IOUtil
						.getExternalFile("maiku/cache/.file/"
								+ MaiKuStorageV2
										.getNoteRidById(attach.getNote_id())
								+ "/" + attach.getFileName());

				if (attachFile.exists()) {
					attachFile.delete();
				}
			}
		}

		attach.setRid(json.getString("id"));
		attach.setFileName(json.getString("filename"));
		attach.setFileSize(json.getDouble("filesize"));
		attach.setFileDownPath(json.getString("url"));
		attach.setUploadTime(coverString2DateFormat(json
				.getString("uploadTime")));

		attach.setChecksum(json.getString("checksum"));
		attach.setVersion(json.getString("version"));

		attach.setFileType("attachment".equals(json.getString("type")) ? 0 : 1);

		// reset the sync status flags
		attach.setFinish(0);
		attach.setUpdate(0);
		attach.setDelete(0);
		return attach;
	}

}
