/*
 * Unwraps the Book from a BookData download answer and passes it to onResponse.
 */
package com.tormevex.tbook.online;

import com.tormevex.base.http.EToolLog;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.tbook.online.data.BookData;

/** Hands onResponse the book inside a BookData answer (pullBookByBookId's). */
public abstract class ResponseHandler<T> implements HttpModuleHandleListener {
    public abstract void onResponse(T book);

    @SuppressWarnings("unchecked")
    @Override
    public void onComplete(Object input, Object output) {
        // Assumes the answer is a BookData; the cast to T is unchecked, so T must be Book.
        onResponse((T) ((BookData) output).getDatas());
    }

    @Override
    public void onFail(Object input, String failReason) {
        // A failure is only logged, and onResponse is not called.
        EToolLog.d(this, "book not loaded: " + failReason);
    }
}
