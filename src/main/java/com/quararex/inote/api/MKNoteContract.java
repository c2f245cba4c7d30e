package com.quararex.inote.api;

/*
 *笔记表接口
 * 
 */
public class MKNoteContract {

	/**
	 * 数据库版本
	 */
	public static final int DATABASE_VERSION = 13;
	/**
	 * Changing this file name makes SQLiteOpenHelper start a new, empty database. Raising
	 * DATABASE_VERSION needs a matching guarded step in DataHelper.onUpgrade and the same change
	 * in onCreate.
	 */
	public static final String DATABASE_NAME = "snda_maiku_v2.db";
	
	//广播
	public static final String ACTION_SATRT_UPGRADE_DATA = "com.maiku.action.start_upgrade_data";
	public static final String ACTION_FINISH_UPGRADE_DATA = "com.maiku.action.finish_upgrade_data";

	/**
	 * 笔记表
	 */
	public static abstract class Note {
		/**
		 * DataHelper builds its SQL from its own NOTE_TABLE constant, so this value and that one
		 * must stay equal.
		 */
		public static final String TABLE_NAME = "notes";

		/**
		 * Note._id 本地主键
		 */
		public static final String ID = "_id";
		/**
		 * Note.rid 网络主键
		 */
		public static final String RID = "rid";
		/**
		 * Note.uid 用户id
		 */
		public static final String UID = "uid";
		/**
		 * Note.title 标题
		 */
		public static final String TITLE = "title";
		/**
		 * Note.updateTime 更新时间
		 */
		public static final String UPDATE_TIME = "updateTime";
		/**
		 * Note.createTime 创建时间
		 */
		public static final String CREATE_TIME = "createTime";
		/**
		 * Note.tags 标签
		 */
		public static final String TAGS = "tags";
		/**
		 * Note.sourceUrl 来源地址
		 */
		public static final String SOURCE_URL = "sourceUrl";
		/**
		 * Note.importance 重要程度
		 */
		public static final String IMPORTANCE = "mkimportance";
		/**
		 * Note.cate_id 分类id
		 */
		public static final String CATEGORY_ID = "cate_id";
		/**
		 * Note.global_id 服务器生成的唯一字段
		 */
		public static final String GLOBAL_ID = "global_id";
		/**
		 * Note.version 版本号
		 */
		public static final String VERSION = "version";
		/**
		 * Note.isDelete 是否已删除
		 */
		public static final String ISDELETE = "isDelete";
		/**
		 * Note.isFinish 是否已上传
		 */
		public static final String ISFINISH = "isFinish";
		/**
		 * Note.isUpdate 是否有内容变化
		 */
		public static final String ISUPDATE = "isUpdate";
		/**
		 * Note.password 密码
		 */
		public static final String PASSWORD = "password";
		/**
		 * Note.passwordHint 密码提示
		 */
		public static final String PASSWORD_HINT = "passwordHint";
		/**
		 * Note.encrypted 是否加密
		 */
		public static final String ENCRYPT = "encrypted";
		/**
		 * Note.checksum 用于生成内容的摘要信息
		 */
		public static final String CHECKSUM = "checksum";
		/**
		 * Note.content 内容
		 */
		public static final String CONTENT = "content";
		/**
		 * Note.lastviewtime 最后一次查看时间
		 */
		public static final String LAST_VIEW_TIME = "lastviewtime";
		/**
		 * Note.picurl1 图片
		 */
		public static final String PICTURE_UTL1 = "picurl1";		
		/**
		 * Note.picurl2 图片
		 */
		public static final String PICTURE_UTL2 = "picurl2";		
		/**
		 * Note.summary 摘要
		 */
		public static final String SUMMARY = "summary";
	}

	/**
	 * 附件表
	 */
	public static abstract class Attach {
		/**
		 * Must stay equal to DataHelper.ATTACH_TABLE, which the schema SQL uses.
		 */
		public static final String TABLE_NAME = "attachs";

		/**
		 * Attach._id 本地主键
		 */
		public static final String ID = "_id";
		/**
		 * Attach.rid 网络主键
		 */
		public static final String RID = "rid";
		/**
		 * Attach.uid 用户id
		 */
		public static final String UID = "uid";
		/**
		 * Attach.note_id 笔记本地id
		 */
		public static final String NOTE_ID = "note_id";
		/**
		 * Attach.global_id 服务器生成的唯一字段
		 */
		public static final String GLOBAL_ID = "global_id";
		/**
		 * Attach.filename 文件名
		 */
		public static final String FILE_NAME = "filename";
		/**
		 * Attach.filepath 文件路径
		 */
		public static final String FILE_PATH = "filepath";
		/**
		 * Attach.filesize 文件大小
		 */
		public static final String FILE_SIZE = "filesize";
		/**
		 * Attach.filetype 文件类型
		 */
		public static final String FILE_TYPE = "filetype";
		/**
		 * Attach.uploadTime 上传时间
		 */
		public static final String UPLOAD_TIME = "uploadTime";
		/**
		 * Attach.version 版本号
		 */
		public static final String VERSION = "version";
		/**
		 * Attach.isDelete 是否已删除
		 */
		public static final String ISDELETE = "isDelete";
		/**
		 * Attach.isFinish 是否已上传
		 */
		public static final String ISFINISH = "isFinish";
		/**
		 * Attach.isUpdate 是否有内容变化
		 */
		public static final String ISUPDATE = "isUpdate";
		/**
		 * Attach.operate 该文件在本地的操作
		 */
		public static final String OPERATE = "operate";
	}

	/**
	 * 分类表
	 */
	public static abstract class Category {
		/**
		 * Must stay equal to DataHelper.CATEGORY_TABLE, which the schema SQL uses.
		 */
		public static final String TABLE_NAME = "categories";

		/**
		 * Category._id 本地主键
		 */
		public static final String ID = "_id";
		/**
		 * Category.rid 网络主键
		 */
		public static final String RID = "rid";
		/**
		 * Category.uid 用户id
		 */
		public static final String UID = "uid";
		/**
		 * Category.global_id 服务器生成的唯一字段
		 */
		public static final String GLOBAL_ID = "global_id";
		/**
		 * Category.name 分类名称
		 */
		public static final String NAME = "name";
		/**
		 * Category.accessLevel 访问级别
		 */
		public static final String ACCESS_LEVEL = "accessLevel";
		/**
		 * Category.ndefault 是否为初始化添加的默认分类
		 */
		public static final String NDEFAULT = "ndefault";
		/**
		 * Category.count 笔记数量
		 */
		public static final String COUNT = "count";
		/**
		 * Category.version 版本号
		 */
		public static final String VERSION = "version";
		/**
		 * Category.isDelete 是否已删除
		 */
		public static final String ISDELETE = "isDelete";
		/**
		 * Category.isFinish 是否已上传
		 */
		public static final String ISFINISH = "isFinish";
		/**
		 * Category.isUpdate 是否有内容变化
		 */
		public static final String ISUPDATE = "isUpdate";
		/**
		 * Category.p_id 父分类id
		 */
		public static final String PARENT_ID = "p_id";
	}

	/**
	 * 标签表
	 */
	public static abstract class Tag {
		/**
		 * Must match DataHelper.TAG_TABLE and the column names written literally in onUpgrade.
		 */
		public static final String TABLE_NAME = "tags";

		/**
		 * Tag._id 本地主键
		 */
		public static final String ID = "_id";
		/**
		 * Tag.color 标签自定义颜色
		 */
		public static final String COLOR = "color";
		/**
		 * Tag.name 名称
		 */
		public static final String NAME = "name";
		/**
		 * Tag.uid 用户id
		 */
		public static final String UID = "uid";
	}

	/**
	 * 用户行为表
	 */
	public static abstract class Action {

		/**
		 * Must match DataHelper.ACTION_TABLE. DataReporter uploads name, value and time of these
		 * rows as strings.
		 */
		public static final String TABLE_NAME = "actions";

		/**
		 * Action._id 本地主键
		 */
		public static final String ID = "_id";
		/**
		 * Action.class_id 用户行为分类id
		 */
		public static final String CLASS_ID = "class_id";
		/**
		 * Action.name 名称
		 */
		public static final String NAME = "name";
		/**
		 * Action.value 值
		 */
		public static final String VALUE = "value";
		/**
		 * Action.time 时间
		 */
		public static final String TIME = "time";

	}

	/**
	 * 用户行为分类表
	 */
	public static abstract class ActionClass {

		/**
		 * name holds JSON object text: DataReporter parses it with new JSONObject and drops the
		 * whole upload if parsing fails.
		 */
		public static final String TABLE_NAME = "action_class";

		/**
		 * ActionClass._id 主键
		 */
		public static final String ID = "_id";
		/**
		 * ActionClass.name 用户信息，用作区分用户
		 */
		public static final String NAME = "name";

	}
	
	/**
	 * QRHistory 扫描历史
	 */
	public static abstract class QRHistory {

		/**
		 * DataHelper uses this constant directly. The table exists from schema version 12 on.
		 */
		public static final String TABLE_NAME = "qrhistory";

		/**
		 * QRHistory._id 主键
		 */
		public static final String ID = "_id";
		
		/**
		 * 用户
		 */
		public static final String UID = "uid";
		
		/**
		 * 内容或网址
		 */
		public static final String CONTENT = "content";
		
		/**
		 * 二维码图片
		 */
		public static final String BITMAP = "bitmap";

	}

}
