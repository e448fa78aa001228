package io.repro.android.user;

public enum UserProfileGender {
    MALE,
    FEMALE,
    OTHER
}
