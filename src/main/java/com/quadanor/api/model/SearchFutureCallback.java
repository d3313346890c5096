/*
 * Extends the library's future callback with a completion method that also receives a size.
 */
package com.quadanor.api.model;

import com.koushikdutta.async.future.FutureCallback;

public interface SearchFutureCallback<T> extends FutureCallback<T> {
    public void onCompleted(Exception e, T items, int size);
}
