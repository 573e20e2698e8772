/*
 * The kinds of contribution that a ContributionRequest carries in its type field.
 */
package com.selriren;

public enum ContributionType {
    NEW, EDIT, REPORT, DELETE
}
