/*
 * Stand-in for the MSA SDK's listener (see JLibrary).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
