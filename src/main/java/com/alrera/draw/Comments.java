/*
 * Plain bean for the comments of one post. time and userId name the post, comments holds each
 * entry, and people holds the authors, matched to entries by userId. Every field stays null until
 * its setter runs, so readers must check getComments and getPeople for null.
 */
package com.alrera.draw;

import java.util.ArrayList;

/**
 * The comments of one post (time and userId name the post) with the people who wrote them.
 */
public class Comments {
    private String time;
    private String userId;
    private ArrayList<Comment> comments;
    private ArrayList<SimplePerson> people;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<SimplePerson> getPeople() {
        return people;
    }

    public void setPeople(ArrayList<SimplePerson> people) {
        this.people = people;
    }

    /**
     * One comment: when, by whom and the text.
     */
    public class Comment {
        /**
         * The comment's own time and author, not the post's; DrawingViewerActivity sends both to
         * deleteComment to identify the entry.
         */
        private String time;
        private String userId;
        /**
         * The comment text itself, shown in the list and in the delete dialog.
         */
        private String comment;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }
}
