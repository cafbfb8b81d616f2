/*
 * A one-method callback; implementers supply upload.
 */
package com.evderix.ahora.delegate;

public interface DelegateUpdate {
    void upload();
}
