/*
 * Holds the shared codes and keys for the hub code: integer status codes, REST path fragments,
 * request and response field names, database file names, and field keys for users, map objects,
 * bookmarks, notifications and recommendations. Every member is a public static final literal, so
 * there is no state and no call order to respect. Many names resolve to the same string (for
 * example "id", "email", "language", "deleted", "message"), so a value alone never tells which
 * group a key came from. Pick constants by name when reading or writing a field.
 */
package com.elbedor.android.lib.hub;

/**
 * Each field is a compile-time constant, so javac copies its value into every class that uses it;
 * after changing a value, recompile those classes or they keep the old one.
 */
public class IHubConstant {

	// Errors
	public static final int HUB_LOGIN_SUCCESS = 0;
	/**
	 * Failure codes count up from 1, with HUB_LOGIN_SUCCESS as 0. Among the HUB_ERR_ codes, 6, 8
	 * to 10 and 21 to 23 have no name, so a received value in those slots matches no constant
	 * here.
	 */
	public static final int HUB_ERR_NOAUTH = 1;
	public static final int HUB_ERR_NOTYETIMPL = 2;
	public static final int HUB_ERR_INV_ARG = 3;
	public static final int HUB_ERR_QUERYFAILED = 4;
	public static final int HUB_ERR_AUTHENTICATION_FAILED = 5;
	/**
	 * The code jumps from 5 to 7; no HUB_ERR_ constant uses 6.
	 */
	public static final int HUB_ERR_REDEEM = 7;
	/**
	 * Resumes at 11; 8, 9 and 10 are unnamed.
	 */
	public static final int HUB_ERR_FOLLOWING = 11;
  public static final int HUB_ERR_FORGOTPASSWORD_EMAIL_NOT_FOUND = 12;
  public static final int HUB_ERR_FORGOTPASSWORD_USER_NOT_AUTHENTICATED = 13;
  public static final int HUB_ERR_WRONG_PWD = 14;
  public static final int HUB_ERR_LOGIN = 15;
  public static final int HUB_ERR_CONN_DB = 16;
  public static final int HUB_ERR_USER_BLOCKED = 17;
  public static final int HUB_ERR_USER_DELETED = 18;
  public static final int HUB_ERR_EMAIL_ADDRESS_NOT_ACCEPTED = 19;
  public static final int HUB_ERR_CHANGE_EMAIL_ADDRESS_EXISTS = 20;
  
  /**
   * The three redemption-code errors start at 24, leaving 21 to 23 unnamed.
   */
  public static final int HUB_ERR_RED_CODE_NOT_FOUND = 24;
  public static final int HUB_ERR_RED_CODE_ALREADY_USED = 25;
  public static final int HUB_ERR_RED_CODE_EXPIRED = 26;
	
	/**
	 * The only negative code, so it can never equal HUB_LOGIN_SUCCESS or any positive HUB_ERR_
	 * value.
	 */
	public static final int HUB_ERR_NO_CONNECTION = -5;

	public static final String HUB_VOUCHER_KEY = "YOUR_VOUCHER_KEY";
	/**
	 * Shares the value 2 with HUB_ERR_NOTYETIMPL and kHub_EMAIL_VERIFICATION_MISSING, so an int
	 * needs its context to be read correctly.
	 */
	public static final int HUB_VOUCHER_TYPE_WIKIPLUS = 2;

	// Persistence --- User
	public static final String HUB_USER_ID = "user_id";

	public static final String HUB_PERS_COL_MAPOBJ_TYPE = "MapOBJ_TYPE";

	public static final int HUB_VOUCHER_MAP_INVITE = 1;

	// Rest API Calls
	public static final String kHUB_REST_LOGIN = "user/profile/login";
	public static final String kHUB_REST_LOGIN_EMAIL = "email";
	public static final String kHUB_REST_LOGIN_EMAIL_PWD = "password";
	/**
	 * Same string as kHubUserFacebookUserToken, and kHUB_REST_LOGIN_TW equals
	 * kHubUserTwitterUserToken; either name produces an identical key.
	 */
	public static final String kHUB_REST_LOGIN_FBToken = "facebookAccessToken";
	public static final String kHUB_REST_LOGIN_TW = "twitterAccessToken";
	public static final String kHUB_REST_LOGIN_TWSecret = "twitterSecret";

	public static final String kHUB_REST_REC_PUSH = "user/push";
	public static final String kHUB_REST_REC_PULL = "user/pull";
	/**
	 * Ends in '/', like the recommended, search and follow paths below, so a trailing segment can
	 * be appended without adding a separator.
	 */
	public static final String kHUB_REST_REC_TOPOFMAP = "user/topOfMap/";
	/**
	 * %i is not a java.util.Formatter conversion, so String.format rejects this text; filling the
	 * marker takes a plain text replacement.
	 */
	public static final String kHUB_REST_REC_SYNC = "user/sync/%i";
	public static final String kHUB_REST_REC_RECOMMENDEDOFMAP = "user/recommendedOfMap/";
	public static final String kHUB_REST_REC_SEARCH = "user/search/";
	public static final String kHUB_REST_REC_FOLLOWSTATS = "user/followStats/";
	public static final String kHUB_REST_REC_FOLLOWING = "user/following/";
	public static final String kHUB_REST_REC_FOLLOWERS = "user/followers/";

	/**
	 * The report path has two field keys; "type" is also the value of kHUB_REST_REDEMPTION_Type
	 * and kHubNotif_Type.
	 */
	public static final String kHUB_REST_REPORT = "report";
	public static final String kHUB_REST_REPORT_id = "id";
	public static final String kHUB_REST_REPORT_type = "type";

	// Verify Purchase
	public static final String kHUB_REST_VERIFY_PURCHASE = "purchase/verify/apple";
	/**
	 * Same value as kHubUserFeature_Key ("featureKey").
	 */
	public static final String kHub_PURCHASE_VERIFY_RECEIPT_TOKEN = "featureKey";

	// REC_PULL
	public static final String kHubRecBookmarks = "bookmarks";
	public static final String kHubRecRecommendations = "recommendations";
	/**
	 * Identical to kHubRecFollowingCount, so "following" carries both meanings depending on where
	 * it is read.
	 */
	public static final String kHubRecFollowing = "following";
	public static final String kHubRecUsers = "users";
	public static final String kHubRecMapObjs = "mapobjs";
	/**
	 * One of five "id" keys, along with kHUB_REST_REPORT_id, kHubNotif_HubId, kHubMap_ID and
	 * kHubRec_RecID.
	 */
	public static final String kHubRecUserID = "id";
	public static final String kHubRecFollowingCount = "following";

	/**
	 * A bare key, distinct from the path kHUB_REST_USER_WHOAMI ("user/whoami").
	 */
	public static final String kHubWhoami = "whoami";

	// REC_SYNC
	public static final String kHubSync_AppName = "appname";

	/**
	 * Sits under "mapobj/" rather than "user/", unlike kHUB_REST_REC_PULL.
	 */
	public static final String kHUB_REST_REC_MAPOBJ = "mapobj/pull";

	// Rest User
	public static final String kHUB_REST_USER_PROFILE = "user/profile";
	/**
	 * %= is not a java.util.Formatter conversion, so String.format rejects this text; filling the
	 * marker takes a text replacement.
	 */
	public static final String kHUB_REST_USER_GETPROFILE = "user/profile/%=";
	public static final String kHUB_REST_USER_MESSAGE = "message";
	/**
	 * Has two %= markers; the order of replacement decides which value lands in which segment.
	 */
	public static final String kHUB_REST_USER_PIC = "user/%=/picture/%=";
	public static final String kHUB_REST_USER_UPDATE_PIC = "user/profile/picture";
	public static final String kHUB_REST_USER_DELETE = "user/delete";
	public static final String kHUB_REST_USER_STAT_APP = "user/stat/app";
	public static final String kHUB_REST_USER_WHOAMI = "user/whoami";

	/**
	 * Same value as kHubFollowing_User ("userId").
	 */
	public static final String kHUB_REST_USER_DELETE_USERID = "userId";

	// Recommendations
	public static final String kHUB_REST_USER_RECOMMENDATION = "/user/%=/recommendations/%=";
	/**
	 * Like kHUB_REST_USER_RECOMMENDATION, this path and the three below begin with '/', unlike the
	 * other paths in this class; any code that joins them to a base must handle that leading
	 * slash.
	 */
	public static final String kHUB_REST_USER_NOTIFICATION = "/user/notification/get";
	/**
	 * %@ is not a java.util.Formatter conversion either, so a text replacement is needed.
	 */
	public static final String kHUB_REST_USER_EmailRECOMMEDATION = "/user/emailrecommendation/%@";
	/**
	 * PRIMARY maps to "reverifyemail" and SECONDARY to "verifyemail"; choose by constant name, not
	 * by how similar the path text looks.
	 */
	public static final String kHUB_REST_USER_PRIMARY_VERIFYEMAIL = "/user/profile/reverifyemail";
	public static final String kHUB_REST_USER_SECONDARY_VERIFYEMAIL = "/user/profile/verifyemail";

	// Hub Keys
	public static final String kHUB_MESSAGE_SECRET_KEY = "YOUR_MESSAGE_SECRET_KEY";

	// Redemption
	public static final String kHUB_REST_REDEMPTION_REDEMP_SCRIPT = "redemption/redeem.php";
	public static final String kHUB_REST_REDEMPTION_Type = "type";
	/**
	 * One of six "language" keys; the others are kHubRedemption_LANGUAGE, kHubUserVerifyLang,
	 * kHubUserLanguage, kHubRecLanguage and kHubRec_Language.
	 */
	public static final String kHUB_REST_REDEMPTION_Lang = "language";
	public static final String kHUB_REST_REDEMPTION_Code = "code";
	/**
	 * Singular "invite", while kHubFeature_NumberOfMaps is "invites"; string comparison treats
	 * them as different keys.
	 */
	public static final String kHUB_REST_REDEMPTION_INVITE = "invite";

	// Forgot Password
	public static final String kHUB_REST_USER_FORGOTPWD = "user/profile/forgotpassword";

	// Redemption
	public static final String kHubRedemption_VOUCHER_TYPE = "voucherType";
	/**
	 * One of seven keys valued "email", so it cannot be told apart from the login, verify,
	 * forgot-password or OSM email keys.
	 */
	public static final String kHubRedemption_EMAIL = "email";
	public static final String kHubRedemption_LANGUAGE = "language";
	public static final String kHubRedemption_SECRET_VOUCHER_KEY = "secretVoucherKey";

	// return body
	public static final String kHubErrorCode = "errorCode";
	/**
	 * Pairs with kHubErrorCode.
	 */
	public static final String kHubErrorMessage = "errorMessage";

	public static final String kHubSuccess = "success";

	/**
	 * Same value as kHubNotifTimestamp.
	 */
	public static final String kHubTimestamp = "timestamp";

	// store
	public static final String kHubNotifications = "notifications";

	// Return objects.
	public static final String kHubReturn = "return";

	// Recommendation
	public static final String kHubNotifTimestamp = "timestamp";

	// MapObj Notifications
	public static final String kHubNotif_Created = "created";
	public static final String kHubNotif_TextId = "textId";
	public static final String kHubNotif_MapobjId = "mapobjId";
	public static final String kHubNotif_Message = "message";
	/**
	 * Same "type" string as the report and redemption type keys.
	 */
	public static final String kHubNotif_Type = "type";
	public static final String kHubNotif_Status = "status";
	/**
	 * The value is a plain "id", despite the HubId suffix in the name.
	 */
	public static final String kHubNotif_HubId = "id";

	// Facebook permssion
	public static final String kHubUserFB_OfflinePermission = "offline_access";
	
	// GOOGLE ANALYTICS CONSTANTS
  public static final String kHub_Google_Error = "hub";
  /**
   * Same value as kHub_Google_Error; both are "hub".
   */
  public static final String kHub_Google_CallEvent = "hub";
  public static final String kHub_Google_Successful = "Successful";
  public static final String kHub_Google_ConnectionError = "Connection error";
  public static final String kHub_Google_Failed = "Failed"; 
	
  
  /**
   * Values 1 and 2 overlap HUB_ERR_NOAUTH and HUB_ERR_NOTYETIMPL, so these ints need their context
   * to be read correctly.
   */
  public static final int kHub_USER_VERIFIED = 1;
  public static final int kHub_EMAIL_VERIFICATION_MISSING = 2;
	
	public static final String kHubUserName = "name";
	public static final String kHubUserISFollowed = "isFollowed";
	public static final String kHubUserOldPwd = "oldPassword";
	/**
	 * Same value as kHUB_REST_LOGIN_EMAIL_PWD; kHubUserOldPwd is the only distinct password key.
	 */
	public static final String kHubUserPwd = "password";
	public static final String kHubUserVerifyEmail = "email";
	public static final String kHubUserVerifyAppname = "appname";
	public static final String kHubUserVerifyLang = "language";
	public static final String kHubUserAuthenticated = "authenticated";
	public static final String kHubUserChangedUserPicture = "changedUserPicture";
	public static final String kHubUserEmail = "email";
	public static final String kHubUserEmailVerify = "emailverify";
	/**
	 * Lower-case "newemail" and "emailverify" differ from "email" only by prefix or suffix, and
	 * each key is matched exactly.
	 */
	public static final String kHubUserNewEmail = "newemail";
	public static final String kHubUserFacebookUserToken = "facebookAccessToken";
	public static final String kHubUserTwitterUserToken = "twitterAccessToken";
	public static final String kHubUserFacebookUserID = "facebookUserId";

	public static final String kHubUserTwitterUserID = "twitterUserId";
	public static final String kHubUserElbedorMsgNr = "elbedorMsgNr";
	/**
	 * The value is "updated", the same as kHubMap_UPDATED, not a name containing "sync".
	 */
	public static final String kHubUserLastSyncTime = "updated";
	public static final String kHubUserNewsletter = "newsletter";
	public static final String kHubUserNoOfDevices = "noOfDevices";
	public static final String kHubUserTopScore = "topScore";
	public static final String kHubUserStandardPicture = "standardPicture";
	public static final String kHubUserLanguage = "language";
	public static final String kHubUserLocation = "location";
	public static final String kHubUserScore = "score";
	public static final String kHubUserGender = "gender";
	public static final String kHubUserAbout = "about";
	public static final String kHubUserFeature = "feature";
	public static final String kHubUserSwitchUser = "switchuser";

	/**
	 * Upper-case values; an equals comparison against "large" or "icon" would not match.
	 */
	public static final String kHubUserPictureLarge = "LARGE";
	public static final String kHubUserPictureICON = "ICON";
	public static final String kHubUserPhone = "phone";
	
	public final static String kHubUserWebsite = "website";

	public static final String kHubUserForgotEmail = "email";
	/**
	 * Camel-case keys, unlike the lower-case field names around them.
	 */
	public static final String kHubDefaultStore_SyncMethod = "hubSyncMethod";
	public static final String kHubDefaultStore_SyncEnabled = "hubSyncEnabled";

	// Follower
	public static final String kHubFollowing_User = "userId";
	public static final String kHubFollowing_Add = "add";
	public static final String kHubFollowing_Remove = "remove";

	// Database
	public static final String kHubDBFile = "hub.sqlite";
	/**
	 * The two file names differ, so both files can sit in the same directory.
	 */
	public static final String kHubDBBackupFile = "hubbackuped.sqlite";

	// MapObj
	public static final String kHubMap_ID = "id";
	public static final String kHubMap_LOC_DESCR = "locationDescription";
	/**
	 * Language suffixes in the values are upper case (_FR, _DE, _EN).
	 */
	public static final String kHubMap_LOC_DESCR_FR = "locationDescription_FR";
	public static final String kHubMap_LOC_DESCR_DE = "locationDescription_DE";
	public static final String kHubMap_LOC_DESCR_EN = "locationDescription_EN";

	public static final String kHubMap_LOC_DESCR_GLOBAL = "locationDescriptionGlobal";
	public static final String kHubMap_LOC_DESCR_GLOBAL_FR = "locationDescriptionGlobal_FR";
	public static final String kHubMap_LOC_DESCR_GLOBAL_EN = "locationDescriptionGlobal_EN";
	public static final String kHubMap_LOC_DESCR_GLOBAL_DE = "locationDescriptionGlobal_DE";
	/**
	 * The name ends in lower-case it (and es below), but the value uses _IT (_ES).
	 */
	public static final String kHubMap_LOC_DESCR_GLOBAL_it = "locationDescriptionGlobal_IT";
	public static final String kHubMap_LOC_DESCR_GLOBAL_es = "locationDescriptionGlobal_ES";

	public static final String kHubMap_ELBEDOR_ID = "elbedorId";
	public static final String kHubMap_CATEGORY = "categoryId";
	public static final String kHubMap_LON = "longitude";
	public static final String kHubMap_LAT = "latitude";
	public static final String kHubMap_META = "meta";
	/**
	 * Same value as kHubMap_OsmChangeset.
	 */
	public static final String kHubMap_OSMChangeSet = "osmChangeset";
	public static final String kHubMap_OSMExportDate = "osmExportDate";
	/**
	 * "osmDeleted", which is distinct from kHubMap_Deleted ("deleted").
	 */
	public static final String kHubMap_OSMDeleted = "osmDeleted";

	// Map Lang
	public static final String kHubMap_LOC_DESCR_es = "locationDescription_ES";
	public static final String kHubMap_LOC_DESCR_it = "locationDescription_IT";
	public static final String kHubMap_Name = "name";
	/**
	 * The name suffixes are lower case, but the values use _EN, _FR, _DE, _ES and _IT.
	 */
	public static final String kHubMap_Name_en = "name_EN";
	public static final String kHubMap_Name_fr = "name_FR";
	public static final String kHubMap_Name_de = "name_DE";
	public static final String kHubMap_Name_es = "name_ES";
	public static final String kHubMap_Name_it = "name_IT";
	public static final String kHubMap_DATE = "date";
	public static final String kHubMap_LastSync = "lastsync";
	public static final String kHubMap_UPDATED = "updated";
	public static final String kHubMap_OsmToken = "osmToken";
	public static final String kHubMap_OsmChangeset = "osmChangeset";
	public static final String kHubMap_Deleted = "deleted";

	public static final String kHubMap_PRIVATE_AUTHOR = "privateAuthorId";
	public static final String kHubMap_PRIVATE_DELETED = "privateDeleted";
	public static final String kHubMap_PRIVATE_UPDATED = "privateUpdated";
	public static final String kHubMap_CLIENT_ID = "clientId";

	// Map Wiki
	public static final String kHubMap_WIKI_AVAIL_EN = "wiki_avail_en";
	/**
	 * These values use lower-case language suffixes, unlike the name_ and locationDescription_
	 * keys.
	 */
	public static final String kHubMap_WIKI_AVAIL_FR = "wiki_avail_fr";
	public static final String kHubMap_WIKI_AVAIL_IT = "wiki_avail_it";
	public static final String kHubMap_WIKI_AVAIL_ES = "wiki_avail_es";
	public static final String kHubMap_WIKI_AVAIL_DE = "wiki_avail_de";

	// Map OSM Meta
	public static final String kHubMap_OSMMETA = "osmMeta";
	/**
	 * Same value as kHubUserScore.
	 */
	public static final String kHubMap_SCORE = "score";
	public static final String kHubMap_OVERLAP_ID = "overlap_id";
	public static final String kHubMap_PUBLISH = "publish";

	// Meta
	public static final String kHubMap_OSM_name = "name";
	public static final String kHubMap_OSM_phone = "phone";
	public static final String kHubMap_OSM_website = "website";
	public static final String kHubMap_OSM_email = "email";
	/**
	 * The value is plural "doctors" while the constant name is singular.
	 */
	public static final String kHubMap_OSM_Amenity_doctor = "doctors";
	public static final String kHubMap_OSM_Amenity_hospital = "hospital";
	public static final String kHubMap_OSM_Opening_hours = "opening_hours";
	/**
	 * The address keys contain a colon, as in "addr:street".
	 */
	public static final String kHubMap_OSM_adr_street = "addr:street";
	public static final String kHubMap_OSM_adr_postcode = "addr:postcode";
	public static final String kHubMap_OSM_adr_housenumber = "addr:housenumber";

	public static final String kHubMap_MAPS = "maps";
	/**
	 * Same value as kHubRec_MapID.
	 */
	public static final String kHubMap_MAPID = "mapid";
	public static final String kHubMap_OBJ_TYPE = "objType";

	// USER_SYNC

	public static final String kHubUserMeta = "meta";

	public static final String kHubUser_MSG_DATE = "date";
	/**
	 * The values carry upper-case language suffixes, matching the message_ keys below.
	 */
	public static final String kHubUser_MSG_SENDER_DE = "sender_DE";
	public static final String kHubUser_MSG_SENDER_FR = "sender_FR";
	public static final String kHubUser_MSG_SENDER_IT = "sender_IT";
	public static final String kHubUser_MSG_SENDER_ES = "sender_ES";
	public static final String kHubUser_MSG_SENDER_EN = "sender_EN";
	public static final String kHubUser_MSG_DE = "message_DE";
	public static final String kHubUser_MSG_FR = "message_FR";
	public static final String kHubUser_MSG_IT = "message_IT";
	public static final String kHubUser_MSG_ES = "message_ES";
	public static final String kHubUser_MSG_EN = "message_EN";
	public static final String kHubUserMessages = "messages";
	public static final String kHubUser_MSG_RECIPIENT = "recipient";

	public static final String kHubUser_MSG_SECRET = "secret";

	/**
	 * "message" is also the value of kHubUserMessage_Message, kHUB_REST_USER_MESSAGE,
	 * kHubNotif_Message and kHubRec_Message.
	 */
	public static final String kHubUserMessage = "message";
	public static final String kHubUserMessage_Sender = "sender";
	public static final String kHubUserMessage_Message = "message";
	public static final String kHubUserMessage_Date = "date";

	/**
	 * Same value as kHubRec_RecommendationID.
	 */
	public static final String kHubRecDirectRecommendationId = "recommendationId";
	public static final String kHubRecDirectUser = "directUser";
	public static final String kHubRecDirectEmailRecommendations = "directEmailRecommendations";
	public static final String kHubRecDirectEmail = "directEmail";
	public static final String kHubRecDirectEmailValue = "email";
	/**
	 * Camel-case "appName"; kHubSync_AppName and kHubUserVerifyAppname are lower-case "appname", a
	 * different key under exact matching.
	 */
	public static final String kHubRecAppName = "appName";
	public static final String kHubRecLanguage = "language";

	public static final String kHubUserUsage_AppName = "appName";
	public static final String kHubUserUsage_Date = "date";
	public static final String kHubUserUsage_UserUsage = "userusage";

	// MapObjs
	public static final String kHubUser_Deleted = "deleted";
	/**
	 * "deleted" is shared with kHubUser_Deleted, kHubMap_Deleted and kHubRec_Deleted.
	 */
	public static final String kHubBookMark_DELETED = "deleted";
	/**
	 * Same value as kHubNotif_MapobjId and kHubRec_MapObj.
	 */
	public static final String kHubBookMark_MapObjID = "mapobjId";
	public static final String kHubBookMark_META = "meta";
	public static final String kHubBookMark_Meta_Note = "note";
	public static final String kHubBookMark_Meta_pinColor = "pinColor";
	public static final String kHubBookMark_Meta_Bookmarked = "bookmarked";
	public static final String kHubBookMark_Meta_Pinned = "pinned";

	// User
	public static final String kHubUser_Unfollowed = "unfollowed";

	// MapObjs
	
	public static final String kHubRec_RecommendationID = "recommendationId";
	public static final String kHubRec_MapID = "mapid";
	public static final String kHubRec_MapObj = "mapobjId";

	public static final String kHubRec_RecID = "id";
	/**
	 * Same value as kHubMap_CLIENT_ID.
	 */
	public static final String kHubRec_ClientID = "clientId";
	public static final String kHubRec_Date = "date";
	public static final String kHubRec_Author = "authorId";
	public static final String kHubRec_Users = "users";
	public static final String kHubRec_Message = "message";
	public static final String kHubRec_Language = "language";
	public static final String kHubRec_Rating = "rating";
	/**
	 * The value is shortened to "directRec".
	 */
	public static final String kHubRec_DirectRecommendation = "directRec";
	public static final String kHubRec_Deleted = "deleted";
	public static final String kHubRec_Price = "price";

	// User
	public static final String kHubUserStringValue = "stringValue";
	public static final String kHubUserFeatures = "features";
	/**
	 * Same value as kHub_PURCHASE_VERIFY_RECEIPT_TOKEN.
	 */
	public static final String kHubUserFeature_Key = "featureKey";
	public static final String kHubUserFeature_NumberValue = "numberValue";

	// userfeature
	public static final String kHubFeature_Wikiplus = "WIKI_PLUS_Android";
	/**
	 * Plural "invites", unlike kHUB_REST_REDEMPTION_INVITE ("invite").
	 */
	public static final String kHubFeature_NumberOfMaps = "invites";

	/**
	 * Plain plural keys; the matching count key for following is kHubRecFollowingCount
	 * ("following").
	 */
	public static final String kHubRecFollowersCount = "followers";
	public static final String kHubRecRatingsCount = "ratings";

}
