/*
 * Stand-in for nend's NendAdRewardItem (nend SDK, not served): the reward a watched video earns.
 */
package net.nend.android;

public class NendAdRewardItem {
}
