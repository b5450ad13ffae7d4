/*
 * Checked exception for restore failures: restore throws it with the collected error text, and
 * endElement wraps a failed upsert's exception in a SAXException.
 */
package com.ixlatec.dmeasures.restore;

public class RestoreException extends Exception {

    private static final long serialVersionUID = -6729013705641287252L;

    public RestoreException() {
        super();
    }

    public RestoreException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RestoreException(String detailMessage) {
        super(detailMessage);
    }

    public RestoreException(Throwable throwable) {
        super(throwable);
    }

}
