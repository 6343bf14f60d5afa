/*
 * Plain holder for one post, filled by GlobalData.getPost; vote and comment counts default to zero
 * when the JSON lacks them, while other missing fields stay null.
 */
package com.callavik.models;

public class Post {

    public String msg;
    public String lat;
    public String lng;
    public Integer distance;
    public String geo_title;
    public Category category;
    public Integer id;
    public String c_timestamp;
    public Author author;
    public Integer comment_count;
    public Integer up_votes;
    public Integer down_votes;
    public String img_url;
    public Integer is_my_upvote;
}
