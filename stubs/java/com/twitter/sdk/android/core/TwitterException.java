/*
 * Stand-in for Twitter Kit (not served): the error a failed call hands to its Callback.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
