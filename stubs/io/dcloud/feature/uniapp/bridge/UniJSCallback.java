// Stand-in for the uni-app runtime SDK (a host program, served by no registry): the JavaScript callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
