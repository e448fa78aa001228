/*
 * toJson stores these names and RequestParser reads them back with valueOf, so renaming a constant
 * stops saved requests of that type from parsing.
 */
package net.jalnedor.appdriver.sdk.compress;

public enum RequestType
{
    APPDRIVER_SUPER_SWITCH_Z,
    APPDRIVER_ACHIEVE_A,
    APPDRIVER_PAY_T,
    GYRO_ACHIEVE_T,
    GYRO_MONTHLY_IN_T,
    GYRO_MONTHLY_OUT_Z,
    GYRO_PAY_T,
    APPDRIVER_MULTIACHIEVE_A,
    REWARD_CLICK_C,
    REWARD_REDIRECT_RD,
    REWARD_INDEX_I,
    REWARD_RETRIEVE_R,
    REWARD_ACHIEVE_STATUS_LA,
    REWARD_CROSSWALL_XI,
    REWARD_INTERSTATIAL_SI,
    REWARD_CROSSPROMOLIST_LI,
    REWARD_SCHEME_TRACKING_N
}
