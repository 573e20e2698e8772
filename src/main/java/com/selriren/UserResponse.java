package com.selriren;

import java.util.List;

/**
 * Answer of /v1/users: an admin flag and the user's contributions, where contributions stays null
 * if the JSON leaves it out.
 */
public class UserResponse {

    private boolean admin;
    private List<Contribution> contributions;

    public boolean isAdmin() {
        return admin;
    }

    public List<Contribution> getContributions() {
        return contributions;
    }
}
