/*
 * Plain holder for one comment and its nested author, filled from JSON by GlobalData.getComment.
 */
package com.callavik.models;

public class Comment {

    public String msg;
    public Author author;
    public Integer id;
    public String c_timestamp;
}
