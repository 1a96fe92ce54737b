/*
 * Defines one key factory class per PBE algorithm, each differing from the others only in the
 * algorithm name its constructor hands to PBEKeyFactoryBase. The outer class holds no state and
 * cannot be instantiated; it only groups the nested factories, so all key handling lives in the
 * shared base class and a new PBE algorithm needs just another nested class of the same shape.
 * Each nested class is public and static with a public no-argument constructor, the shape the Java
 * Cryptography Architecture needs to create a service class by reflection, as the tests do through
 * Provider.Service.newInstance.
 */
package com.ibm.crypto.provider;

/**
 * The PBE key factories, one for each PBE cipher: each makes PBEKeys under
 * its cipher's algorithm name.
 */
public final class PBEKeyFactory
{
    /**
     * Private, so the grouping class itself is never created; only its nested classes are.
     */
    private PBEKeyFactory()
    {
    }

    public static final class PBEWithMD2AndDES extends PBEKeyFactoryBase
    {
        public PBEWithMD2AndDES()
        {
            // The string is the sole input each factory gives the base, so it must spell the
            // algorithm exactly as the other parts of the provider expect it.
            super("PBEWithMD2AndDES");
        }
    }

    public static final class PBEWithMD2AndRC2 extends PBEKeyFactoryBase
    {
        public PBEWithMD2AndRC2()
        {
            super("PBEWithMD2AndRC2");
        }
    }

    public static final class PBEWithMD2AndTripleDES extends PBEKeyFactoryBase
    {
        public PBEWithMD2AndTripleDES()
        {
            super("PBEWithMD2AndTripleDES");
        }
    }

    public static final class PBEWithMD5AndDES extends PBEKeyFactoryBase
    {
        public PBEWithMD5AndDES()
        {
            super("PBEWithMD5AndDES");
        }
    }

    public static final class PBEWithMD5AndRC2 extends PBEKeyFactoryBase
    {
        public PBEWithMD5AndRC2()
        {
            super("PBEWithMD5AndRC2");
        }
    }

    public static final class PBEWithSHA1AndDES extends PBEKeyFactoryBase
    {
        public PBEWithSHA1AndDES()
        {
            super("PBEWithSHA1AndDES");
        }
    }

    public static final class PBEWithSHA1AndRC2 extends PBEKeyFactoryBase
    {
        public PBEWithSHA1AndRC2()
        {
            super("PBEWithSHA1AndRC2");
        }
    }

    public static final class PBEWithSHA1AndTripleDES extends PBEKeyFactoryBase
    {
        public PBEWithSHA1AndTripleDES()
        {
            super("PBEWithSHA1AndTripleDES");
        }
    }

    public static final class PBEWithSHAAnd128BitRC2 extends PBEKeyFactoryBase
    {
        public PBEWithSHAAnd128BitRC2()
        {
            super("PBEWithSHAAnd128BitRC2");
        }
    }

    public static final class PBEWithSHAAnd128BitRC4 extends PBEKeyFactoryBase
    {
        public PBEWithSHAAnd128BitRC4()
        {
            super("PBEWithSHAAnd128BitRC4");
        }
    }

    public static final class PBEWithSHAAnd2KeyTripleDES extends PBEKeyFactoryBase
    {
        public PBEWithSHAAnd2KeyTripleDES()
        {
            super("PBEWithSHAAnd2KeyTripleDES");
        }
    }

    public static final class PBEWithSHAAnd3KeyTripleDES extends PBEKeyFactoryBase
    {
        public PBEWithSHAAnd3KeyTripleDES()
        {
            super("PBEWithSHAAnd3KeyTripleDES");
        }
    }

    public static final class PBEWithSHAAnd40BitRC2 extends PBEKeyFactoryBase
    {
        public PBEWithSHAAnd40BitRC2()
        {
            super("PBEWithSHAAnd40BitRC2");
        }
    }

    public static final class PBEWithSHAAnd40BitRC4 extends PBEKeyFactoryBase
    {
        public PBEWithSHAAnd40BitRC4()
        {
            super("PBEWithSHAAnd40BitRC4");
        }
    }
}
