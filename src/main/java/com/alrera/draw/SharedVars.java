/*
 * Shared constants for the app: WHAT_* integer codes, RESULT_CODE_* values, short key strings used
 * in JSON objects and Intent extras, notification field keys and type codes, permission and stream
 * type codes, and a post id marker. StarersActivity reads its list through PEOPLE, USER_ID and
 * USER_NAME, and UserListActivity returns a removed user under REMOVE_USER_ID.
 */
package com.alrera.draw;

public class SharedVars{
    /**
     * The WHAT_* values are all distinct (0 through 24, plus -76 for WHAT_COMMENT), so one int
     * names exactly one kind; WHAT_COMMENTS = 1 is defined at the end of the list but fills the
     * gap between 0 and 2.
     */
    public static final int WHAT_PROFILE_PICTURE = 2, WHAT_POST = 0, WHAT_ROOM_PREVIEW = 3, WHAT_PERSON = 4,
            WHAT_COMMENT = -76,
            WHAT_DRAWING = 5, WHAT_OPEN_DRAWING = 6, WHAT_NOTIFICATION = 7, WHAT_ROOM = 8, WHAT_ROOMS = 9, WHAT_PERSON_SEARCH = 10, WHAT_STARERS = 11, WHAT_NEW_ROOM = 12, WHAT_INVITE = 13,
            WHAT_BLOCK = 14, WHAT_REPORT = 15, WHAT_BLACKLIST = 16, WHAT_PERMISSION_CHECK = 17, WHAT_INVITE_FAILED = 18, WHAT_REQUEST_STREAM = 19, WHAT_REMOVE_POINTS_REQUEST = 20,
            WHAT_JOIN_ROOM = 21, WHAT_ADD_POINT = 22, WHAT_REQUEST_POINTS = 23, WHAT_COMMENTS = 1, WHAT_VERSION_CODE = 24;

    /**
     * Each result code has a different value, so a single int tells apart success, permission
     * denied, bad auth, wrong password, missing parameter and failure.
     */
    public static int RESULT_CODE_OK = 999;
    public static int RESULT_CODE_PERM_DENIED = 666;
    public static int RESULT_CODE_BAD_AUTH = 344;
    public static int RESULT_CODE_WRONG_PASSWORD = 543;
    public static int RESULT_CODE_MISSING_PARAM = 34;
    public static int RESULT_CODE_FAILED = -3344;

    /**
     * The string in quotes is the key actually written or read, not the constant name; e.g.
     * StarersActivity looks up the array under "ppl" and each person's fields under "uid" and
     * "uname".
     */
    public static final String CID = "cid", CUT = "cut", END_SESSION = "endsession", INDEX = "indx", PASSWORD = "pass", PASSWORD_MD5 = "pmd5",
            ID = "id", NAME = "name", ROOM_NAME = "rname", USER_NAME = "uname", USER_ID = "uid", VERSION = "vc", AUTH5 = "auth5", POINTS = "pts", POST_ID = "pid", POST_UID = "puid", POST_NAME = "pname",
            PROFILE_IMAGE = "pimg", DRAWING = "img", ANON = "anon", COLOR = "c", REMOVE_USER_ID = "remUID",
            X = "x", Y = "y", WEIGHT = "w", TEXT_B64 = "t64", FONT = "font", BOLD = "bd", TIME = "time",
            USER_NAMES = "usernms", CIDS = "cids", COMMENT = "com", TYPE = "type", JSON = "json", AUTH = "auth",
            NUM_USERS = "nusers", FOR_VIEWING_PROFILE = "vprof", ROOMS = "rooms", WHAT = "what",
            STREAM_TYPE = "stype", NUM_COMMENTS = "ncom", ROOM_ID = "rid", COMMENTS = "coms", ROTATION = "rot",
            PEOPLE = "ppl", IS_STARED = "stared", NUM_STARS = "nstars", NOTIFICATIONS = "nots",
            PERMISSION_TYPE = "permtype", NOTIFICATION_TYPE = "nottype", STARS = "stars", CONTRIBUTORS = "cont", CHAT_LOG = "chtlg",
            BLACKLIST = "blacklst", FOLLOWING = "folg", FOLLOWERS = "fols", FOLLOW_USER = "fuser", COMMENT_USER = "comuser",
            VIEWER_USER = "viewer", UUID = "uuid", HAS_PERMISSION = "hasperm", HAS_PASSWORD = "haspswd",
            BLOCK = "blk", BLOCKED = "blkd", BLACKLISTED = "blklsted", REPORTED_USER_ID = "rptuid", REPORTED_POST = "rppost",
            REPORTED_ROOM = "rproom";

    public static final String NEW_DRAWING = "dnew";
    /**
     * Keys for notification fields; NOT_UNAME, NOT_TYPE and NOT_ID have the same values as
     * USER_NAME, TYPE and ID above ("uname", "type", "id").
     */
    public static final String NOT_UID = "userid", NOT_UNAME = "uname", NOT_COMMENT = "comment", NOT_POST = "post",
            NOT_TYPE = "type", NOT_DATE = "date", NOT_ID = "id";
    /**
     * Notification type codes; no constant here takes the value 3.
     */
    public static final int NOTIFICATION_TYPE_COMMENT = 0, NOTIFICATION_TYPE_POST = 1, NOTIFICATION_TYPE_COMMENT_ALSO = 2,
            NOTIFICATION_TYPE_FOLLOWER = 4, NOTIFICATION_TYPE_INVITE = 5, NOTIFICATION_TYPE_ADMIN = 6;
    public static final int PERMISSION_ROOM = 0, PERMISSION_INVITE = 1, PERMISSION_COMMENT = 2, PERMISSION_FOLLOW = 3;
    /**
     * Stream types are declared as short, unlike the other int codes.
     */
    public static final short STREAM_TYPE_LATEST = 1, STREAM_TYPE_POPULAR = 2, STREAM_TYPE_RANDOM = 3, STREAM_TYPE_CATEGORY = 4;

    public static final int POST_ID_NEW = -5;
}
