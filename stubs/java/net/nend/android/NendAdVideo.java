/*
 * Stand-in for nend's NendAdVideo (nend SDK, not served): the video ad its listener callbacks
 * name.
 */
package net.nend.android;

public abstract class NendAdVideo {
}
