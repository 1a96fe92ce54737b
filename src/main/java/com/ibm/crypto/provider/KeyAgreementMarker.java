package com.ibm.crypto.provider;

/**
 * Marks the classes that take part in a key agreement.
 */
interface KeyAgreementMarker
{
}
