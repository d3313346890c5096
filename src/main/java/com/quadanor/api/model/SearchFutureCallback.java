package com.quadanor.api.model;

import com.c.a.b.f;

/**
 * Callback for search requests; adds the result size to the item list so callers can page or show
 * counts.
 */
public interface SearchFutureCallback<T> extends f {
    public void onCompleted(Exception e, T items, int size);
}
