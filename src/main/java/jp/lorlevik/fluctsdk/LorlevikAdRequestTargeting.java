package jp.lorlevik.fluctsdk;

import java.util.Date;

/**
 * What is known of the user for targeting an ad request: gender, age and birthday. A value not
 * known stays at UNKNOWN, 0 or null.
 */
public class LorlevikAdRequestTargeting {

    public enum LorlevikGender {
        UNKNOWN,
        MALE,
        FEMALE
    }

    private LorlevikGender gender = LorlevikGender.UNKNOWN;
    private int age = 0;
    private Date birthday = null;

    public LorlevikGender getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    public Date getBirthday() {
        return birthday;
    }
}
