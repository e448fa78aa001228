/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest (play-services-ads, not served): an ad
 * request with its excluded categories.
 */
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PublisherAdRequest {
    private final List<String> categoryExclusions;

    private PublisherAdRequest(Builder builder) {
        this.categoryExclusions = Collections.unmodifiableList(new ArrayList<>(builder.categoryExclusions));
    }

    public static final class Builder {
        private final List<String> categoryExclusions = new ArrayList<>();

        public Builder addCategoryExclusion(String category) {
            categoryExclusions.add(category);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
