/*
 * A mutable record of a caregiver's id, email, role and active status.
 */
package com.lorlerex.backgroundbeacontracker.model;

public class Caregiver {
    public String _id;
    public String email;
    public String role;

    public boolean active;
}
