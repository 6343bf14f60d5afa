/*
 * Stand-in for Google Play services (see README, "Stand-ins"): only the members this app calls.
 * No Google server is reached.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    private final String mDisplayName;
    private final Image mImage;

    public Person(String displayName, String imageUrl) {
        mDisplayName = displayName;
        mImage = new Image(imageUrl);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Image getImage() {
        return mImage;
    }

    public static class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
