/*
 * Plain data holder for a user's profile and activity counts, filled field by field from JSON by
 * GlobalData.getAuthor.
 */
package com.callavik.models;

public class Author {
    public Integer id;
    public String title;
    public String profile_pic;
    public String email;
    public Integer up_votes;
    public Integer down_votes;
    public Integer comment_count;
    public Integer post_count;
    public String c_timestamp;
    public String demail;
}
