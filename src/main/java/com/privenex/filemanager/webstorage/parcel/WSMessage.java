/*
 * Defines the integer codes and string keys shared by the two sides of a message exchange, grouped
 * into four inner classes. Request and Response hold int codes in separate numeric ranges, so the
 * thousands digit alone tells a code's group: 1000s for basic requests, 2000s for sync requests,
 * 3000 for account registration, 4000s for general results, 5000s for sync failures and 6000s for
 * HTTP-style errors. Data and DataName hold fully qualified string names that both sides must
 * spell identically. Every member is a compile-time constant, so the classes carry no state and
 * need no call order.
 */
package com.privenex.filemanager.webstorage.parcel;

/**
 * <filemanager 와 WebStorage 간의 요청/응답 메시지 정보 클래스>
 */
public class WSMessage {
	
	/**
	 * Although Request is a non-static inner class, its members are compile-time constants, so
	 * code can reference them as WSMessage.Request.LOGIN without any instance of WSMessage or
	 * Request.
	 */
	public class Request {
		// Basic
		public static final int LOGIN				= 1000;
		/**
		 * Basic operations run from LOGIN at 1000 to GET_BITMAP at 1016 with no gaps, so the next
		 * free value in this block is 1017, well below the 2000 sync range.
		 */
		public static final int LOGOUT				= 1001;
		public static final int GET_FILE_LIST   	= 1002;
		public static final int CREATE_FOLDER   	= 1003;
		public static final int DELETE			   	= 1004;
		public static final int DOWNLOAD		   	= 1005;
		public static final int UPLOAD			   	= 1006;
		public static final int RENAME		   		= 1007;
		public static final int SEARCH		   		= 1008;
		public static final int IS_EMPTY	   		= 1009;
		public static final int GET_PROPERTY 		= 1010;
		public static final int IS_ALIVE	   		= 1011;
		public static final int CANCEL_ACTION		= 1012;	// 진행중인 updload, download 를 취소 한다.
		public static final int GET_FILE_PATH_ID	= 1013;	
		public static final int COPY		   		= 1014;
		public static final int MOVE		   		= 1015;
		public static final int GET_BITMAP	 		= 1016;
		
		
		/**
		 * REGISTER_ACCOUNT sits alone at 3000, so it collides with neither the 1000s nor the 2000s
		 * codes even though it is declared between them.
		 */
		public static final int REGISTER_ACCOUNT   =3000;
		
		
		// Sync
		public static final int SYNC_INIT 			= 2000;
		/**
		 * Sync requests start at SYNC_INIT (2000) and rise by one up to SYNC_STATUS at 2008.
		 */
		public static final int SYNC_START 			= 2001;
		public static final int SYNC_CANCEL 		= 2002;
		public static final int SYNC_SET_CONFIG 	= 2003;
		public static final int SYNC_GET_CONFIG 	= 2004;
		public static final int SYNC_ADD_ACCOUNT	= 2005;
		public static final int SYNC_REMOVE_ACCOUNT	= 2006;
		public static final int SYNC_GET_STATUS	    = 2007;
		/**
		 * This int request code shares its name with the String key DataName.SYNC_STATUS; the two
		 * coexist only because they live in different inner classes, so an unqualified name is
		 * ambiguous to a reader.
		 */
		public static final int SYNC_STATUS 		= 2008;
		
	}
	
	/**
	 * No result code overlaps a Request value, so an int taken from a message can be sorted into
	 * request or response by its range alone.
	 */
	public class Response {
		public static final int SUCCESS 				= 4000;
		public static final int FAILURE 				= 4001;
		public static final int UPLOADING 				= 4002;
		public static final int AUTHORIZATION_EXPIRE 	= 4003;
		public static final int TIMEOUT 				= 4004;
		/**
		 * Declaration order differs from numeric order here: UPLOAD_LIMIT is 4006 and BAD_REQUEST
		 * below it is 4005, so the 4000 block is still gap-free from 4000 to 4010.
		 */
		public static final int UPLOAD_LIMIT 			= 4006;
		public static final int BAD_REQUEST 			= 4005;
		public static final int METHOD_NOT_ALLOWED 		= 4007;
		public static final int UNAUTHORIZED 			= 4008;
		/**
		 * NOT_FOUND (4009) and _404_NOT_FOUND (6004) are distinct values, so a comparison against
		 * one never matches the other.
		 */
		public static final int NOT_FOUND 				= 4009;
		public static final int BYTE_PROGRESS			= 4010;
		
		/**
		 * Sync failures occupy 5000 to 5009, with SYNC_FAIL as the base and each later constant
		 * one higher.
		 */
		public static final int SYNC_FAIL 				= 5000;
		public static final int SYNC_FAIL_UNKNOWN		= 5001;
		public static final int SYNC_FAIL_INSUFFICIENT_SERVER_STORAGE = 5002;
		public static final int SYNC_FAIL_INSUFFICIENT_LOCAL_STORAGE = 5003;
		public static final int SYNC_FAIL_INSUFFICIENT_FOLDER = 5004;
		public static final int SYNC_FAIL_CONNECT = 5005;
		public static final int SYNC_FAIL_CONNECT_NOT_RESPONSE = 5006;
		public static final int SYNC_FAIL_ONGOING = 5007;
		public static final int SYNC_FAIL_TOO_LONG_FOLDER_NAME = 5008;
		public static final int SYNC_FAIL_TOO_LONG_FILE_NAME = 5009;
		
		/**
		 * The 6000 block numbers HTTP statuses in sequence instead of embedding the status itself:
		 * 400 maps to 6001, 404 to 6004 and 409 to 6006. No fixed offset therefore turns a status
		 * into its code or back, and the conversion has to go constant by constant.
		 */
		public static final int ERROR 					= 6000;
		/**
		 * 잘못된 요청으로 거부된 경우
		 */
		public static final int _400_BAD_REQUEST = 6001;
		/**
		 * 인증 문제로 요청이 거부된 경우
		 */
		public static final int _401_UNAUTHORIZED 	= 6002;
		/**
		 * Quota 저장 용량 초과 등으로 요청이 거부된 경우
		 */
		public static final int _403_FORBIDDEN 		= 6003;
		/**
		 * 요청한 리소스가 존재하지 않는 경우
		 */
		public static final int _404_NOT_FOUND 		= 6004;
		/**
		 * 클라이언트에서 지원하지 않는 method 호출 로 인한 경우
		 */
		public static final int _405_METHOD_NOT_ALLOWED = 6005;
		/**
		 * 같은 이름의 파일이 이미 존재하는 경우
		 */
		public static final int _409_CONFLICT 		= 6006;
		/**
		 * These four have no doc comments; they continue the sequence from 6007 to 6010 in
		 * ascending HTTP status order (411, 412, 415, 423).
		 */
		public static final int _411_LENGTH_REQUIRED	= 6007;
		public static final int _412_PRECONDITION_FAILED= 6008;
		public static final int _415_UNSUPPORTED_MEDIA_TYPE= 6009;
		public static final int _423_LOCKED = 6010;
		/**
		 * Server 내부 문제로 인한 경우
		 */
		public static final int _500_INTERNAL_SERVER_ERROR= 6011;
		/**
		 * 502 maps to 6012, between 500 at 6011 and 503 at 6013.
		 */
		public static final int _502_BAD_GATEWAY = 6012;
		/**
		 * loin session 만료시 발 생 함
		 */
		public static final int _503_SERVICE_UNAVAILABLE = 6013;
		/**
		 * 파일 용량 초과시
		 */
		public static final int _507_INSUFFICIENT_STORAGE = 6014;
		
		/**
		 * ACCESS_REFUSED at 6015 closes the 6000 block and, unlike 6001 to 6014, carries no HTTP
		 * status in its name.
		 */
		public static final int ACCESS_REFUSED			= 6015;
		
		
	}
	
	/**
	 * Data holds two string values rather than integer codes.
	 */
	public class Data {
		public static final String CONNECTION 	   = "com.privenex.filemanager.webstorage.enterprise.CONNECTION";
		/**
		 * Holds the same string as Manifest.permission.PERMISSION, so the two separately declared
		 * constants compare equal.
		 */
		public static final String PERMISSION 	   = "com.privenex.filemanager.webstorage.enterprise.PERMISSION";
	}

	/**
	 * Every key here begins with a long package-style prefix and is unique only by its final
	 * segment. Callers should therefore use these constants rather than retype the strings,
	 * because any spelling difference makes a lookup miss silently.
	 */
	public class DataName {
		public static final String API_KEY 			= 	"com.privenex.filemanager.webstorage.enterprise.API_KEY";
		public static final String API_VERSION 		= 	"com.privenex.filemanager.webstorage.enterprise.API_VERSION";
		public static final String CONTENT_SOURCE 	= 	"com.privenex.filemanager.webstorage.enterprise.CONTENT_SOURCE";
		public static final String USE_WEBDAV		=	"com.privenex.filemanager.webstorage.enterprise.USE_WEBDAV";
		public static final String PATH 			= 	"com.privenex.filemanager.webstorage.enterprise.PATH";
		/**
		 * PATH and PATH2 are separate keys, so one message can carry two paths side by side.
		 */
		public static final String PATH2 			= 	"com.privenex.filemanager.webstorage.enterprise.PATH2";
		public static final String LIMIT_SIZE 		= 	"com.privenex.filemanager.webstorage.enterprise.LIMIT_SIZE";
		public static final String SEARCH_TEXT 		= 	"com.privenex.filemanager.webstorage.enterprise.SEARCH_TEXT";
		public static final String AUTHTOKEN1 		= 	"com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1";
		public static final String AUTHTOKEN2 		= 	"com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2";
		public static final String LOGINID 			= 	"com.privenex.filemanager.webstorage.enterprise.LOGINID";
		public static final String PASSWORD 		= 	"com.privenex.filemanager.webstorage.enterprise.PASSWORD";
		/**
		 * The constant name EXT1 and its string's final segment differ, so a key's text cannot be
		 * derived from its constant's name.
		 */
		public static final String EXT1 			= 	"com.privenex.filemanager.webstorage.enterprise.EXT";
		public static final String EXT2 			= 	"com.privenex.filemanager.webstorage.enterprise.EXT2";
		public static final String FILEID 			= 	"com.privenex.filemanager.webstorage.enterprise.FILEID";
		public static final String ISDELETE 		= 	"com.privenex.filemanager.webstorage.enterprise.ISDELETE";
		public static final String SIZE 			= 	"com.privenex.filemanager.webstorage.enterprise.SIZE";
		public static final String FILE_INFO 		= 	"com.privenex.filemanager.webstroage.enterprise.FILE_INFO";
		public static final String FILE_LIST 		= 	"com.privenex.filemanager.webstorage.enterprise.FILE_LIST";
		public static final String FILE_PATH 		= 	"com.privenex.filemanager.webstorage.enterprise.FILE_PATH";
		public static final String ENTRY_NO 		= 	"com.privenex.filemanager.webstorage.enterprise.ENTRY_NO";
		public static final String FILE_COUNT 		= 	"com.privenex.filemanager.webstorage.enterprise.FILE_COUNT";
		public static final String FOLDER_COUNT 	= 	"com.privenex.filemanager.webstorage.enterprise.FOLDER_COUNT";
		public static final String ISFOLDER 		= 	"com.privenex.filemanager.webstorage.enterprise.ISFOLDER";
		public static final String WS_VERSION 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_VERSION";
		public static final String WS_ICON1 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_ICON1";
		public static final String WS_ICON2 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_ICON2";
		public static final String WS_ICON3 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_ICON3";
		public static final String WS_ICON4 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_ICON4";
		public static final String WS_ICON5 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_ICON5";
		public static final String WS_NO_SIZE 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_NO_SIZE";

		public static final String WS_URL_SIGNUP 	= 	"com.privenex.filemanager.webstorage.enterprise.WS_URL_SIGNUP";
		public static final String WS_URL_TERMS 	= 	"com.privenex.filemanager.webstorage.enterprise.WS_URL_TERMS";
		public static final String WS_NO_OVERWRITE 	= 	"com.privenex.filemanager.webstorage.enterprise.WS_NO_OVERWRITE";	// Copy, Move 시 Overwrite 하지 않기 위해
		public static final String WS_IS_WEBDAV 	= 	"com.privenex.filemanager.webstorage.enterprise.WS_IS_WEBDAV";	// Move 시 WebDav 인지 알기 위해

		/**
		 * SERVICE, REQUEST and RESPONSE are only key names. The int codes from Request and
		 * Response are separate constants, and none of these strings equals any of them.
		 */
		public static final String SERVICE 			= 	"com.privenex.filemanager.webstorage.enterprise.SERVICE";
		public static final String REQUEST 			= 	"com.privenex.filemanager.webstorage.enterprise.REQUEST";
		public static final String RESPONSE 		= 	"com.privenex.filemanager.webstorage.enterprise.RESPONSE";
		public static final String WS_GET_PROGRESS	= 	"com.privenex.filemanager.webstorage.enterprise.WS_GET_PROGRESS";	// Download percentage
		public static final String WS_PUT_PROGRESS	= 	"com.privenex.filemanager.webstorage.enterprise.WS_PUT_PROGRESS";	// Upload percentage
		public static final String WS_ACTION 		= 	"com.privenex.filemanager.webstorage.enterprise.WS_ACTION";
		public static final String WS_NAME 			= 	"com.privenex.filemanager.webstorage.enterprise.WS_NAME";
		
		//icon을 Cp 특성에 따라 다른 icon을 할당하고 있으므로 name으로 icon을 setting 하지 말고 webstorage id를 받도록 한다.
		public static final String TARGETID			= 	"com.privenex.filemanager.webstorage.enterprise.TARGETID";
		public static final String FM_ACTION 		= 	"com.privenex.filemanager.webstorage.enterprise.FM_ACTION";
		public static final String FM_PACKAGE		= 	"com.privenex.filemanager.webstorage.enterprise.FM_PACKAGE";
		
		// Sync
		public static final String SYNC_NETWORK		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_NETWORK";
		public static final String SYNC_PERIOD		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_PERIOD";
		public static final String SYNC_PATH		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_PATH";
		public static final String SYNC_MAXSIZE		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_MAXSIZE";
		public static final String SYNC_ACTION		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_ACTION";
		public static final String SYNC_STATUS		=	"com.privenex.filemanager.webstorage.enterprise.SYNC_STATUS";
		/**
		 * SYNC_TOKEN1 and SYNC_TOKEN2 are keys separate from AUTHTOKEN1 and AUTHTOKEN2, so sync
		 * values and basic values stored under them do not overwrite each other.
		 */
		public static final String SYNC_TOKEN1		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_TOKEN1";
		public static final String SYNC_TOKEN2		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_TOKEN2";
		public static final String SYNC_ID			= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_ID";
		/**
		 * SYNC_TOTAL and SYNC_INDEX are separate keys, so a count and a position can be read
		 * independently from the same message.
		 */
		public static final String SYNC_TOTAL		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_TOTAL";
		public static final String SYNC_INDEX		= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_INDEX";
		public static final String SYNC_FILENAME	= 	"com.privenex.filemanager.webstorage.enterprise.SYNC_FILENAME";
	}
}
