/*
 * Stand-in for nend's NendAdUserFeature (nend SDK, not served): the user's age, gender and
 * birthday for targeting, as its builder sets them.
 */
package net.nend.android;

public class NendAdUserFeature {

    public enum Gender {
        MALE,
        FEMALE
    }

    private final int age;
    private final Gender gender;
    private final int birthYear;
    private final int birthMonth;
    private final int birthDay;

    private NendAdUserFeature(Builder builder) {
        this.age = builder.age;
        this.gender = builder.gender;
        this.birthYear = builder.birthYear;
        this.birthMonth = builder.birthMonth;
        this.birthDay = builder.birthDay;
    }

    public static class Builder {
        private int age;
        private Gender gender;
        private int birthYear;
        private int birthMonth;
        private int birthDay;

        public Builder setAge(int age) {
            this.age = age;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        /** month 1 to 12 */
        public Builder setBirthday(int year, int month, int day) {
            this.birthYear = year;
            this.birthMonth = month;
            this.birthDay = day;
            return this;
        }

        public NendAdUserFeature build() {
            return new NendAdUserFeature(this);
        }
    }
}
