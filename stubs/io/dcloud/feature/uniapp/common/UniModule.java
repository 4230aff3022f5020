// Stand-in for the uni-app runtime SDK (a host program, served by no registry): the base of a native module.
// The runtime creates the module and sets mUniSDKInstance to the page it serves.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
