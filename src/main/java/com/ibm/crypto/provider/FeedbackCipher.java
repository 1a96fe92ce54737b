package com.ibm.crypto.provider;

/**
 * A mode that feeds data of one block into the next, starting from an IV.
 */
interface FeedbackCipher
{
    /**
     * Returns the name of the feedback mechanism.
     */
    String getFeedback();

    /**
     * Returns the initialization vector.
     */
    byte[] getIV();

    /**
     * Puts the mode back into its state right after init.
     */
    void reset();
}
