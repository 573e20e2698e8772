/*
 * The review states a Contribution can report; PendingEditsActivity lists every one that is not
 * VALID.
 */
package com.selriren;

public enum EntityState {
    VALID, PENDING
}
