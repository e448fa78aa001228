/*
 * Public final alias of BaseRewardActivity that adds no behaviour.
 */
package net.jalnedor.appdriver.sdk;

import net.jalnedor.appdriver.sdk.compress.BaseRewardActivity;

public final class ADARewardActivity extends BaseRewardActivity {
}
