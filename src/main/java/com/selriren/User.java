/*
 * Holds a contributor as parsed from JSON; it carries only a name, and that name has no setter.
 */
package com.selriren;

/**
 * The contributor named in an entry's addedBy.
 */
public class User {

    private String name;

    public String getName() {
        return name;
    }
}
