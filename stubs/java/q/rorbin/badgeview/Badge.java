/*
 * Stand-in for BadgeView's Badge (q.rorbin.badgeview, not served): the app only holds a reference
 * of this type and calls nothing on it.
 */
package q.rorbin.badgeview;

public interface Badge {
}
