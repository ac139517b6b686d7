/*
 * Builds the content URIs and SQL text for a content provider under one authority and its SQLite
 * database. Each nested class ties a URI path to a table of the same name, names its columns,
 * holds its CREATE TABLE statement and, for all but pwd_bk, a query column order. The outer class
 * adds cross-table pieces: a view joining album to image, triggers that keep album.image_num in
 * step with image rows, a seeded album row, and ALTER TABLE steps that bring older image and
 * security tables up to the current columns. Every table here carries the spare columns data1 to
 * data4.
 */
package com.melrolia.safebox.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class Safebox {
	public static final String AUTHORITY = "com.melrolia.safebox.provider";

	private static final String SCHEME = "content://";

	private static Uri getContentUri (String pathId) {
		final StringBuilder builder = new StringBuilder(SCHEME).append(AUTHORITY).append("/");
		return Uri.parse(builder.append(pathId).toString());
		}

	private static Uri getContentUriBase (String pathId) {
		final StringBuilder builder = new StringBuilder(SCHEME).append(AUTHORITY).append("/");
		return Uri.parse(builder.append(pathId).append("/").toString());
	}

private static Uri getContentUriPattern (String pathId) {
		final StringBuilder builder = new StringBuilder(SCHEME).append(AUTHORITY).append("/");
		return Uri.parse(builder.append(pathId).append("/#").toString());
	}
	
	/**
	 * Schema for the file table; unlike Video and Image it has an is_dir column, and it takes
	 * data1 to data4 from the outer Safebox constants.
	 */
	public static final class EnFile implements BaseColumns {

		public static final String PATH = "file";

		public static final String TABLE_NAME = "file";

		/**
		 * Built once when the class is first loaded; PATH is a compile-time constant, so it is set
		 * before these calls run.
		 */
		public static final Uri CONTENT_URI = getContentUri(PATH);
		public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);

		public static final String Is_Dir = "is_dir";
		public static final String O_PATH = "o_path";
		public static final String O_SIZE = "o_size";
		public static final String O_TIME = "o_time";
		public static final String E_TIME = "e_time";
		public static final String O_DIR = "o_dir";
		public static final String E_NAME = "e_name";
		public static final String E_PATH = "e_path";
		public static final String TYPE = "type";

		/**
		 * Sorts by the AUTOINCREMENT key from high to low, so with rows 1, 2 and 3 a query returns
		 * 3 first.
		 */
		public static final String DEFAULT_ORDER_BY = _ID + " DESC";

		/**
		 * The SQL is the builder's contents; IF NOT EXISTS makes it a no-op on an existing table,
		 * so it never changes an existing table's columns.
		 */
		public static final StringBuilder TABLE_CREATE = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(TABLE_NAME)
				.append(" (")
				.append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append(Is_Dir).append(" INTERGER,")
				.append(O_PATH).append(" TEXT,")
				.append(O_SIZE).append(" INTERGER,")
				.append(O_TIME).append(" LONG,")
				.append(E_TIME).append(" LONG,")
				.append(O_DIR).append(" TEXT,")
				.append(E_NAME).append(" TEXT,")
				.append(E_PATH).append(" TEXT,")
				.append(TYPE).append(" INTERGER,")
				.append(COLUMN1).append(" TEXT,")
				.append(COLUMN2).append(" TEXT,")
				.append(COLUMN3).append(" TEXT,")
				.append(COLUMN4).append(" TEXT")
				.append(");");
		
		/**
		 * All 14 columns in table order; keep it in step with TABLE_CREATE, since a projection
		 * naming a missing column makes the query fail.
		 */
		public static final String[] Projection = {
			_ID,
			Is_Dir,
			O_PATH,
			O_SIZE,
			O_TIME,
			E_TIME,		
			O_DIR,
			E_NAME,		
			E_PATH,
			TYPE,
			COLUMN1,
			COLUMN2,
			COLUMN3,
			COLUMN4
						
		};		

		private EnFile() {
		}
	}

	/**
	 * Schema for the video table: the file table's columns without is_dir.
	 */
	public static final class Video implements BaseColumns {

		public static final String PATH = "video";
		public static final String TABLE_NAME = "video";

		public static final Uri CONTENT_URI = getContentUri(PATH);
		public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);

		public static final String O_PATH = "o_path";
		public static final String O_SIZE = "o_size";
		public static final String O_TIME = "o_time";
		public static final String E_TIME = "e_time";
		public static final String O_DIR = "o_dir";
		public static final String E_NAME = "e_name";
		public static final String E_PATH = "e_path";
		public static final String TYPE = "type";
		/**
		 * Shadows the outer COLUMN1 inside Video with the same "data1" value; the two must stay
		 * equal or this table's first spare column would differ from the others'.
		 */
		public static final String COLUMN1 = "data1";
		
		public static final String DEFAULT_ORDER_BY = _ID + " DESC";

		public static final StringBuilder TABLE_CREATE = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(TABLE_NAME)
				.append(" (")
				.append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append(O_PATH).append(" TEXT,")
				.append(O_SIZE).append(" INTERGER,")
				.append(O_TIME).append(" LONG,")
				.append(E_TIME).append(" LONG,")
				.append(O_DIR).append(" TEXT,")
				.append(E_NAME).append(" TEXT,")
				.append(E_PATH).append(" TEXT,")
				.append(TYPE).append(" INTERGER,")					
				.append(COLUMN1).append(" TEXT,")
				.append(COLUMN2).append(" TEXT,")
				.append(COLUMN3).append(" TEXT,")
				.append(COLUMN4).append(" TEXT")			
				.append(");");
		
		/**
		 * 13 columns, in the same order as TABLE_CREATE.
		 */
		public static final String[] Projection = {
			_ID,
			O_PATH,
			O_SIZE,
			O_TIME,
			E_TIME,		
			O_DIR,
			E_NAME,		
			E_PATH,
			TYPE,
			COLUMN1,
			COLUMN2,
			COLUMN3,
			COLUMN4				
		};

		private Video() {
		}
	}
	
	
	/**
	 * Schema for the pwd_bk table, with a type code and name, website, tel, account, pwd and memo
	 * text; unlike the other tables it defines no Projection array.
	 */
	public static final class Pwd_bk implements BaseColumns {

		public static final String PATH = "pwd_bk";
		public static final String TABLE_NAME = "pwd_bk";

		public static final Uri CONTENT_URI = getContentUri(PATH);
		public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);

		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String WEBSITE = "website";
		public static final String TEL = "tel";
		public static final String ACCOUNT = "account";
		public static final String PWD = "pwd";
		public static final String MEMO = "memo";
		
		public static final String DEFAULT_ORDER_BY = _ID + " DESC";

		/**
		 * Six int codes, 0 to 5; interface fields are implicitly public static final, so they read
		 * as constants such as TYPE_ACCOUNT.BANK.
		 */
		public interface TYPE_ACCOUNT {
		    int FORUM = 0;
		    int EMAIL = 1;
		    int GAME = 2;
		    int IM = 3;
		    int BANK = 4;
		    int OTHERS = 5;
		}

		public static final StringBuilder TABLE_CREATE = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(TABLE_NAME)
				.append(" (")
				.append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append(TYPE).append(" INTERGER,")
				.append(NAME).append(" TEXT,")
				.append(WEBSITE).append(" TEXT,")
				.append(TEL).append(" TEXT,")
				.append(ACCOUNT).append(" TEXT,")
				.append(PWD).append(" TEXT,")
				.append(MEMO).append(" TEXT,")				
				.append(COLUMN1).append(" TEXT,")
				.append(COLUMN2).append(" TEXT,")
				.append(COLUMN3).append(" TEXT,")
				.append(COLUMN4).append(" TEXT")			
				.append(");");

		private Pwd_bk() {
		}
	}

	
	/**
	 * Schema for the security table, whose columns use short names: q, p, u, f, fp, fu, ff, then
	 * ppqt, ppqc, ppa and draterex.
	 */
	public static final class Security implements BaseColumns {

		public static final String PATH = "security";
		public static final String TABLE_NAME = "security";

		public static final Uri CONTENT_URI = getContentUri(PATH);
		public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);

		public static final String QUALITY = "q";
		public static final String PASSWORD = "p";
		public static final String USER_ID = "u";
		public static final String FINGER = "f";
		public static final String FAKE_FINGER = "ff";
		public static final String FAKE_PASSWORD = "fp";
		public static final String FAKE_USER_ID = "fu";
		public static final String PWD_PROTECTION_QSTN_TYPE = "ppqt";
		public static final String PWD_PROTECTION_QSTN_CONTENT = "ppqc";
		public static final String PWD_PROTECTION_ANSWER = "ppa";
		public static final String DRATEREX = "draterex";
		
		public static final String DEFAULT_ORDER_BY = _ID + " DESC";

		/**
		 * Fresh tables have every column, including ppqt, ppqc, ppa and draterex; older tables get
		 * them through the ALTER TABLE statements below.
		 */
		public static final StringBuilder TABLE_CREATE = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(TABLE_NAME)
				.append(" (")
				.append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")			
				.append(QUALITY).append(" TEXT,")
				.append(PASSWORD).append(" TEXT,")
				.append(USER_ID).append(" TEXT,")
				.append(FINGER).append(" TEXT,")
				.append(FAKE_PASSWORD).append(" TEXT,")
				.append(FAKE_USER_ID).append(" TEXT,")
				.append(FAKE_FINGER).append(" TEXT,")
				.append(PWD_PROTECTION_QSTN_TYPE).append(" INTEGER NOT NULL DEFAULT -1,")
				.append(PWD_PROTECTION_QSTN_CONTENT).append(" TEXT,")
				.append(PWD_PROTECTION_ANSWER).append(" TEXT,")				
				.append(COLUMN1).append(" TEXT,")
				.append(COLUMN2).append(" TEXT,")
				.append(COLUMN3).append(" TEXT,")
				.append(COLUMN4).append(" TEXT,")
				.append(DRATEREX).append(" TEXT")
				.append(");");
		
		/**
		 * Seeds the row with _id 1: q, u, f, fu and ff get -1, stored as text '-1' because those
		 * columns have TEXT affinity, and p and fp get an empty string. ppqt falls back to its
		 * default -1; ppqc, ppa, data1 to data4 and draterex stay NULL. With _id fixed, a second
		 * run violates the primary key and fails.
		 */
		public static final StringBuilder INSERT_DEFALUT = new StringBuilder()
				.append("INSERT INTO ")
				.append(TABLE_NAME)
				.append(" (")
				.append(_ID)
				.append(" , ")
				.append(QUALITY)
				.append(" ,")
				.append(PASSWORD)
				.append(" ,")
				.append(USER_ID)
				.append(" ,")
				.append(FINGER)
				.append(" ,")		
				.append(FAKE_PASSWORD)
				.append(" ,")
				.append(FAKE_USER_ID)
				.append(" ,")
				.append(FAKE_FINGER)
				.append(") VALUES ")
				.append("(1, -1, '', -1, -1, '', -1, -1)")
				.append(";");

		/**
		 * 16 columns in table order, draterex last; on an upgraded database the four ALTER steps
		 * for ppqt, ppqc, ppa and draterex must have run or this projection fails.
		 */
		public static final String[] Projection = {
			_ID,			
			QUALITY,
			PASSWORD,
			USER_ID,
			FINGER,
			FAKE_PASSWORD,
			FAKE_USER_ID,
			FAKE_FINGER,
			PWD_PROTECTION_QSTN_TYPE,
			PWD_PROTECTION_QSTN_CONTENT,
			PWD_PROTECTION_ANSWER,
			COLUMN1,
			COLUMN2,
			COLUMN3,
			COLUMN4,
			DRATEREX
		};

		private Security() {
		}
	}

	/**
	 * Seeds album _id 1 named 'My Album' with equal creation and edit times and root_album_id 0;
	 * image_num takes its default 0. image.e_album_id defaults to 1, so images stored without an
	 * album land here. A second run fails on both the fixed _id and the UNIQUE album_name.
	 */
	public static final String INSERT_VIEW_ALBUM_IMAGE_CREATE = "INSERT INTO album (_id,album_name,creat_time,edit_time,root_album_id) VALUES (1,'My Album',1379308837528,1379308837528,0)";
	/**
	 * Inner join, so an album with no images has no row here; album 1 holding images 5 and 9
	 * yields two rows, each repeating album 1's name, times and image_num. album._id is renamed
	 * album_id while image._id keeps _id, matching Album.ALBUM_ID and Album.IMAGE_ID. Querying it
	 * needs image.e_album_id, which older image tables get only from
	 * INSERT_NEW_COLUMN_VIEW_ALBUM_IMAGE_CREATE.
	 */
	public static final String VIEW_ALBUM_IMAGE_CREATE = "CREATE VIEW IF NOT EXISTS v_album_image AS SELECT album._id AS album_id, image._id, album.album_name, album.creat_time, album.edit_time, album.root_album_id, album.image_num,  image.o_path, image.o_size, image.o_time, image.e_time, image.e_name, image.e_path, image.type FROM album JOIN image ON album._id = image.e_album_id ;";
	public static final String VIEW_ALBUM_IMAGE_NAME = "v_album_image";
	/**
	 * In the view _id is the image id, so this sorts by image key from low to high, the reverse of
	 * the tables' DEFAULT_ORDER_BY.
	 */
	public static final String VIEW_ALBUM_IMAGE_DEFAULT_ORDER = "_id ASC";

	/**
	 * Each insert into image adds 1 to image_num of the album named by the new row's e_album_id.
	 * With no IF NOT EXISTS, creating it twice fails, so DROP_TRIGGER_IMAGE_INSERTED must run
	 * before a re-create; that drop in turn fails if the trigger is absent.
	 */
	public static final String TRIGGER_IMAGE_INSERTED = "CREATE TRIGGER trigger_image_inserted AFTER INSERT ON image  BEGIN  UPDATE album SET image_num = image_num +1 WHERE _id = new.e_album_id ; END; ";
	public static final String DROP_TRIGGER_IMAGE_INSERTED = "DROP TRIGGER trigger_image_inserted ";
	/**
	 * Each deleted image subtracts 1 from its album's image_num, so an album at 3 drops to 2;
	 * SQLite fires it once per row, so a statement deleting four rows of one album lowers it by 4.
	 */
	public static final String TRIGGER_IMAGE_DELETED = "CREATE TRIGGER trigger_image_deleted AFTER DELETE ON image  BEGIN  UPDATE album SET image_num = image_num -1 WHERE _id = old.e_album_id ; END; ";
	public static final String DROP_TRIGGER_IMAGE_DELETED = "DROP TRIGGER trigger_image_deleted ";

	/**
	 * Spare columns in every table here; as compile-time constants they are inlined into the
	 * nested classes, so declaring them below those classes does not affect initialization.
	 */
	public static final String COLUMN1 = "data1"; 
	public static final String COLUMN2 = "data2"; 
	public static final String COLUMN3 = "data3"; 
	public static final String COLUMN4 = "data4";
	
	/**
	 * Upgrade step for image tables made without e_album_id. SQLite lets ALTER TABLE add a NOT
	 * NULL column only with a non-null default; here every existing row gets 1, the seeded album.
	 * It fails with a duplicate column error on a table that already has the column.
	 */
	public static final String INSERT_NEW_COLUMN_VIEW_ALBUM_IMAGE_CREATE = "ALTER TABLE image ADD e_album_id integer NOT NULL DEFAULT 1";
	
	/**
	 * Upgrade steps for security tables made before ppqt, ppqc and ppa existed; each adds one
	 * column and fails if it is already there. ppqt matches TABLE_CREATE's INTEGER NOT NULL
	 * DEFAULT -1, so old and new tables read -1 where nothing was set.
	 */
	public static final String INSERT_NEW_COLUMN_SECURITY_PROTECTION_CREATE_PPQT = "ALTER TABLE security ADD ppqt integer not null DEFAULT -1";
	public static final String INSERT_NEW_COLUMN_SECURITY_PROTECTION_CREATE_PPQC = "ALTER TABLE security ADD ppqc text";
	public static final String INSERT_NEW_COLUMN_SECURITY_PROTECTION_CREATE_PPA = "ALTER TABLE security ADD ppa text";
	
	/**
	 * Adds draterex, the last column in TABLE_CREATE and Projection, to older security tables;
	 * like the steps above it runs once, only when the column is missing.
	 */
	public static final String INSERT_NEW_COLUMN_SECURITY_PASSWORD_CREATE_DRATEREX = "ALTER TABLE security ADD draterex text";
	
	/**
	 * Schema for the album table plus the names used to read the v_album_image view through the
	 * album/album_image URIs.
	 */
	public static final class Album implements BaseColumns {

		public static final String PATH = "album";

		public static final String TABLE_NAME = "album";

		public static final Uri CONTENT_URI = getContentUri(PATH);
		public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);
		public static final Uri CONTENT_URI_ALBUM_IMAGE = getContentUri("album/album_image");	
		public static final Uri CONTENT_URI_PATTERN_ALBUM_IMAGE = getContentUriPattern("album/album_image");				

		/** image column */
		public static final String IMAGE_ID ="_id";
			
		/** album column */
		public static final String ALBUM_ID = "album_id";
		public static final String NAME = "album_name";
		public static final String CREAT_TIME = "creat_time";
		public static final String EDIT_TIME = "edit_time";
		public static final String ROOT_ALBUM_ID = "root_album_id";
		/**
		 * Raised and lowered by the image insert and delete triggers; starts at the column default
		 * 0.
		 */
		public static final String IMAGE_NUM = "image_num";
		
		public static final String DEFAULT_ORDER_BY = _ID + " DESC";

		/**
		 * album_name is UNIQUE, so inserting a second album with an existing name fails unless the
		 * insert gives a conflict clause.
		 */
		public static final StringBuilder TABLE_CREATE = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(TABLE_NAME)
				.append(" (")
				.append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append(NAME).append(" TEXT UNIQUE,")
				.append(CREAT_TIME).append(" LONG,")
				.append(EDIT_TIME).append(" LONG,")
				.append(ROOT_ALBUM_ID).append(" INTERGER DEFAULT 0,")
				.append(IMAGE_NUM).append(" INTERGER DEFAULT 0,")
				.append(COLUMN1).append(" TEXT,")
				.append(COLUMN2).append(" TEXT,")
				.append(COLUMN3).append(" TEXT,")
				.append(COLUMN4).append(" TEXT")
				.append(");");
		
		public static final String[] Projection = {							
			_ID,
			NAME,
			CREAT_TIME,
			EDIT_TIME,
			ROOT_ALBUM_ID,
			IMAGE_NUM,
			COLUMN1,
			COLUMN2,
			COLUMN3,
			COLUMN4
		};
		
		/**
		 * The 14 columns v_album_image exposes, in an order unlike the view's SELECT; the result
		 * follows this order. o_dir is absent because the view does not select it.
		 */
		public static final String[] Projection_View = {			
			IMAGE_ID,
			ALBUM_ID,
			NAME,
			CREAT_TIME,
			EDIT_TIME,
			ROOT_ALBUM_ID,
			IMAGE_NUM,
			Image.O_PATH,
			Image.O_SIZE,
			Image.O_TIME,			
			Image.E_NAME,
			Image.E_PATH,
			Image.E_TIME,
			Image.TYPE
		};

		private Album() {
		}
	}	

	/**
	 * Schema for the image table: the file table's columns without is_dir, plus e_album_id linking
	 * each image to an album row.
	 */
	public static final class Image implements BaseColumns {

		public static final String PATH = "image";
		public static final String TABLE_NAME = "image";

		public static final Uri CONTENT_URI = getContentUri(PATH);
		public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);

		public static final String O_PATH = "o_path";
		public static final String O_SIZE = "o_size";
		public static final String O_TIME = "o_time";
		public static final String E_TIME = "e_time";
		public static final String O_DIR = "o_dir";
		public static final String E_NAME = "e_name";
		public static final String E_PATH = "e_path";
		public static final String TYPE = "type";
		/**
		 * Holds an album._id; the view joins on it and both triggers update the album it names.
		 */
		public static final String E_ALBUM_ID = "e_album_id";
		
		public static final String DEFAULT_ORDER_BY = _ID + " DESC";

		/**
		 * e_album_id is INTEGER NOT NULL DEFAULT 1 here as in the ALTER step, so fresh and
		 * upgraded tables agree.
		 */
		public static final StringBuilder TABLE_CREATE = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append(" ")
				.append(TABLE_NAME)
				.append(" (")
				.append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append(O_PATH).append(" TEXT,")
				.append(O_SIZE).append(" INTERGER,")
				.append(O_TIME).append(" LONG,")
				.append(E_TIME).append(" LONG,")
				.append(O_DIR).append(" TEXT,")
				.append(E_NAME).append(" TEXT,")
				.append(E_PATH).append(" TEXT,")
				.append(TYPE).append(" INTERGER,")					
				.append(E_ALBUM_ID).append(" INTEGER NOT NULL DEFAULT 1,")			
				.append(COLUMN1).append(" TEXT,")
				.append(COLUMN2).append(" TEXT,")
				.append(COLUMN3).append(" TEXT,")
				.append(COLUMN4).append(" TEXT")			
				.append(");");
		
		/**
		 * 14 columns, in the same order as TABLE_CREATE.
		 */
		public static final String[] Projection = {
			_ID,
			O_PATH,
			O_SIZE,
			O_TIME,
			E_TIME,		
			O_DIR,
			E_NAME,		
			E_PATH,
			TYPE,
			E_ALBUM_ID,
			COLUMN1,
			COLUMN2,
			COLUMN3,
			COLUMN4				
		};

		private Image() {
		}
	}


	
}
