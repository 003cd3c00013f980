// Stand-in for Samsung's Pass SDK entry point, a device part: it holds nothing.
package com.samsung.android.sdk.pass;

/**
 * Has no initialize or isFeatureEnabled, unlike the Pass SDK's Spass.
 */
public class Spass {
}
