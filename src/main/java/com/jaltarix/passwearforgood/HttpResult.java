/*
 * Immutable pair of an optional response body and an HTTP status. A null body becomes
 * Optional.absent(), so callers test isPresent() instead of checking for null.
 */
package com.jaltarix.passwearforgood;

import com.google.common.base.Optional;

public class HttpResult<T> {

    private final Optional<T> content;
    private final int status;

    public HttpResult(T content, int status) {
        this.content = content != null ? Optional.of(content) : Optional.<T>absent();
        this.status = status;
    }

    public Optional<T> getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }
}
