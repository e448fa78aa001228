/*
 * Stand-in for nend's NendAdUserFeature (nend SDK, not served): the user's age, gender and
 * birthday for targeting, as its builder sets them; the stand-in SDK ignores them.
 */
package net.nend.android;

public class NendAdUserFeature {

    public enum Gender {
        MALE,
        FEMALE
    }

    private NendAdUserFeature() {
    }

    public static class Builder {

        public Builder setAge(int age) {
            return this;
        }

        public Builder setGender(Gender gender) {
            return this;
        }

        /** month 1 to 12 */
        public Builder setBirthday(int year, int month, int day) {
            return this;
        }

        public NendAdUserFeature build() {
            return new NendAdUserFeature();
        }
    }
}
