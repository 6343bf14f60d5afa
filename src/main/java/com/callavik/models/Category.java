/*
 * Plain holder for a post category, filled from JSON by GlobalData.getCategory and cached in its
 * category list.
 */
package com.callavik.models;

public class Category {

    public int id;
    public String color_code;
    public String title;
    public String description;
}
