/*
 * Adds nothing of its own; all behavior comes from SDKManager.
 */
package com.weltabex.football;

import com.dorbetor.intecom.vtc.tracking.SDKManager;

public class MyApplication extends SDKManager {
}
