/*
 * Stand-in for the MSA SDK's id supplier (see JLibrary).
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
