/*
 * Checked exception with no members beyond its serial version id.
 */
package com.obladex.prometheus.services.syncing;

public class UnexpectedStateException extends Exception {

    /**
     * Generated serial uid.
     */
    private static final long serialVersionUID = 1L;

}
