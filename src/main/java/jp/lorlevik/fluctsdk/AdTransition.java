package jp.lorlevik.fluctsdk;

/**
 * How the banner slides to its next ad: type 1 down, 2 up, 3 right, 4 left (anything else does
 * not move), over a duration in ms.
 */
class AdTransition {
    private final int type;
    private final long duration;

    AdTransition(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    int getType() {
        return type;
    }

    long getDuration() {
        return duration;
    }
}
