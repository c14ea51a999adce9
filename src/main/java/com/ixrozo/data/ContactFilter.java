/*
 * Plain holder for a name and a phone string, both package-private, with no methods.
 */
package com.ixrozo.data;

public class ContactFilter {
    String name;
    String phone;
}
