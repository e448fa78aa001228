/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest (play-services-ads, not served): an ad
 * request; the stand-in ignores its excluded categories.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public Builder addCategoryExclusion(String category) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
