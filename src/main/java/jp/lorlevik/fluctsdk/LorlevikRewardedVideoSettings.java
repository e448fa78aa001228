package jp.lorlevik.fluctsdk;

/**
 * Which ad networks a rewarded video may use, and whether they run in test and debug mode.
 * Every network is on unless the builder turns it off.
 */
public class LorlevikRewardedVideoSettings {
    private final boolean appLovinActive;
    private final boolean unityAdsActive;
    private final boolean maioActive;
    private final boolean nendActive;
    private final boolean testMode;
    private final boolean debugMode;

    private LorlevikRewardedVideoSettings(Builder builder) {
        this.appLovinActive = builder.appLovinActive;
        this.unityAdsActive = builder.unityAdsActive;
        this.maioActive = builder.maioActive;
        this.nendActive = builder.nendActive;
        this.testMode = builder.testMode;
        this.debugMode = builder.debugMode;
    }

    boolean isAppLovinActive() {
        return appLovinActive;
    }

    boolean isUnityAdsActive() {
        return unityAdsActive;
    }

    boolean isMaioActive() {
        return maioActive;
    }

    boolean isNendActive() {
        return nendActive;
    }

    boolean isTestMode() {
        return testMode;
    }

    boolean isDebugMode() {
        return debugMode;
    }

    public static class Builder {
        private boolean appLovinActive = true;
        private boolean unityAdsActive = true;
        private boolean maioActive = true;
        private boolean nendActive = true;
        private boolean testMode = false;
        private boolean debugMode = false;

        public Builder appLovinActiveStatus(boolean active) {
            this.appLovinActive = active;
            return this;
        }

        public Builder unityAdsActiveStatus(boolean active) {
            this.unityAdsActive = active;
            return this;
        }

        public Builder maioActiveStatus(boolean active) {
            this.maioActive = active;
            return this;
        }

        public Builder nendActiveStatus(boolean active) {
            this.nendActive = active;
            return this;
        }

        public Builder testMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public LorlevikRewardedVideoSettings build() {
            return new LorlevikRewardedVideoSettings(this);
        }
    }
}
