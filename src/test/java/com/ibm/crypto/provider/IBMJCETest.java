package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class IBMJCETest {

    @Test
    void classCheckAcceptsOnlyThisPackage() {
        List<Predicate<Class<?>>> checks = List.of(IBMJCE::verifyClass, IBMJCE::isVerified, IBMJCE::isTrustedClass,
            IBMJCE::isTrusted, IBMJCE::isClassTrusted, IBMJCE::isClassVerified, IBMJCE::isAuthorized,
            IBMJCE::isAllowedClass, IBMJCE::isClassAllowed, IBMJCE::a);
        for (Predicate<Class<?>> check : checks) {
            assertTrue(check.test(RC4.class));
            assertFalse(check.test(String.class));
            assertFalse(check.test(Test.class));
        }
    }
}
