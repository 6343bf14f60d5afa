/*
 * Wraps one list row: modelType, one of the Constants BASEMODEL values, says which of the other
 * fields holds the row's data.
 */
package com.callavik.models;

public class BaseModel {

    public int modelType;
    public Comment comment;
    public Author author;
    public Post post;
    public String title;
    public Category cat;
}
