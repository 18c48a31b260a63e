/*
 * Holds the photo URL, title, location and link URL for one message, filled through a chained
 * Builder; the message has getters only, so its fields stay fixed once built.
 */
package com.quanotra.mitube.data;

public class FacebookMessage {
    private String mPhotoUrl;
    private String mTitle;
    private String mLocation;
    private String mLinkUrl;

    private FacebookMessage(Builder builder) {
        mPhotoUrl = builder.mPhotoUrl;
        mTitle = builder.mTitle;
        mLocation = builder.mLocation;
        mLinkUrl = builder.mLinkUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    /**
     * Each setter stores its value and returns the same builder for chaining; any field never set
     * stays null in the built message.
     */
    public static class Builder {
        private String mPhotoUrl;
        private String mTitle;
        private String mLocation;
        private String mLinkUrl;

        public Builder() {}

        public Builder photoUrl(String photoUrl) {
            mPhotoUrl = photoUrl;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder location(String location) {
            mLocation = location;
            return this;
        }

        public Builder linkUrl(String linkUrl) {
            mLinkUrl = linkUrl;
            return this;
        }

        /**
         * Copies the builder's current values, so the builder can be changed and built again
         * without touching earlier messages.
         */
        public FacebookMessage build() {
            return new FacebookMessage(this);
        }
    }
}
