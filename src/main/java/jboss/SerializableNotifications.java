/*
 * Carries a list of notifications, each tagged by an int type from the constants 0 to 4 and
 * holding post, user, time, comment and identifier strings.
 */
package jboss;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNotifications implements Serializable {
    private static final long serialVersionUID = 5571326661731440139L;

    /**
     * As a non-static inner class, each notification holds a reference to its enclosing list
     * object, which is serialized along with it.
     */
    public class SerializableNotification implements Serializable {
        private static final long serialVersionUID = 9076100879892319771L;
        public static final int NOTIFICATION_TYPE_COMMENT = 0;
        public static final int NOTIFICATION_TYPE_POST = 1;
        public static final int NOTIFICATION_TYPE_COMMENT_ALSO = 2;
        public static final int NOTIFICATION_TYPE_COMMENTS_MULTIPLE = 3;
        public static final int NOTIFICATION_TYPE_FOLLOWER = 4;

        public SerializableNotification(int theType){
            this.type = theType;
        }

        public int type;
        public String postName;
        public String userName;
        public String time;
        public String comment;
        public String UUID;

    }

    public ArrayList<SerializableNotification> notifications = new ArrayList<SerializableNotification>();
}
