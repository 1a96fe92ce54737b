/*
 * Checks that IBMJCE.verifyClass accepts a class of this package and rejects a JDK class and a
 * JUnit class.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IBMJCETest {

    @Test
    void classCheckAcceptsOnlyThisPackage() {
        assertTrue(IBMJCE.verifyClass(RC4.class));
        assertFalse(IBMJCE.verifyClass(String.class));
        assertFalse(IBMJCE.verifyClass(Test.class));
    }
}
