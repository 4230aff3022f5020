// Stand-in for the push service's SDK (not served by any registry): receives the SDK's debug log.
package com.igexin.sdk;

public interface IUserLoggerInterface {
    void log(String message);
}
