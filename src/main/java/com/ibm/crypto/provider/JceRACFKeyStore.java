/*
 * Implements a key store that holds private-key entries and trusted-certificate entries in two
 * alias-keyed hashtables: one for live entries, one for replaced or deleted entries that carry an
 * owner. Setters validate the alias and, when the alias already exists, run checkKeyEntry before
 * building a new entry. Private keys are kept only in encrypted form through KeyProtector2 and are
 * decrypted again on read. Lookups go through getEntry, which tries an exact alias match and then
 * a case-insensitive one. engineStore and engineLoad frame the entries with a magic number and a
 * version and feed the bytes to a digest seeded from the password; writes, deletes, store and load
 * synchronize on the live table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Entries are held as PrivateKeyEntryRACF or TrustedCertEntryRACF objects, and the instanceof
 * tests throughout choose behaviour by entry kind.
 */
public final class JceRACFKeyStore extends KeyStoreSpi {
   /**
    * Written first by engineStore; decoded once when the class is initialized.
    */
   private static final String storeName = decodeString(decodeChars(""));
   /**
    * engineLoad expects this as the first int of its stream and throws an IOException on any other
    * value.
    */
   private static final int magic = 0xCECECACF;
   /**
    * Format with no per-certificate type names, so engineLoad decodes every certificate with one
    * factory; engineStore writes this version.
    */
   private static final int version1 = 1;
   /**
    * Format in which each certificate is preceded by its type name, read with readUTF and resolved
    * to a cached factory.
    */
   private static final int version2 = 2;
   /**
    * Tracer; when it is null every trace call is skipped, which is why each method tests it before
    * building parameter arrays.
    */
   private static Debug debug;
   /**
    * Class label passed to each trace call.
    */
   private static String sourceClass;
   /**
    * Live entries keyed by the alias as given at insertion. The write, delete, store and load
    * paths synchronize on this table, which is also the monitor Hashtable's own methods use.
    */
   private Hashtable<String, Object> entries = new Hashtable();
   /**
    * Entries that were removed or replaced while they carried a non-null certOwner, keyed by
    * alias. engineStore writes them before the live entries, engineAliases and engineSize ignore
    * them, and engineLoad does not clear them.
    */
   private Hashtable<String, Object> oldEntries = new Hashtable();
   /**
    * Messages and names looked up by index, filled once by the static initializer and shared by
    * all instances.
    */
   private static final String[] strings;

   /**
    * Turns the literal into a mutable char array. For a one-character literal that char is XORed
    * with 88 here, and decodeString then XORs it again with key 23 for index 0.
    */
   private static char[] decodeChars(String encoded) {
      char[] chars = encoded.toCharArray();
      if (1 >= chars.length) {
         chars[0] ^= 88;
      }

      return chars;
   }

   /**
    * XORs each char in place with a key that cycles every five positions: 23, 91, 74, 47, 88. For
    * example the char at index 7 uses 7 % 5 = 2, so key 74, and the char at index 9 uses key 88.
    * The result is interned, so equal decoded texts share one String instance.
    */
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 23;
            break;
         case 1:
            key = 91;
            break;
         case 2:
            key = 74;
            break;
         case 3:
            key = 47;
            break;
         default:
            key = 88;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }

   /**
    * Returns the decrypted private key for the alias, or null when no entry matches. The stored
    * bytes are parsed as an EncryptedPrivateKeyInfo and decrypted by a KeyProtector2 built from
    * the password. A parse failure becomes an UnrecoverableKeyException; whatever
    * decryptPrivateKey throws is not caught here.
    */
   public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      if (debug != null) {
         Object[] params = new Object[]{alias, password};
         debug.entry(16384L, sourceClass, strings[25], params);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[25], iae);
            debug.exit(16384L, sourceClass, strings[25]);
         }

         throw iae;
      } else {
         java.security.Key key = null;
         // A null password is replaced by the same fixed value that engineSetKeyEntry substitutes,
         // so a key stored without a password can be read back without one.
         if (password == null) {
            password = strings[15].toCharArray();
         }

         // getEntry may match case-insensitively, so asking for "KEY" can return the entry stored
         // as "Key".
         Object entry = this.getEntry(alias);
         // Trusted-certificate entries hold no key, so they give null just like a missing alias.
         if (null != entry && !(entry instanceof TrustedCertEntryRACF)) {
            KeyProtector2 protector = new KeyProtector2(password);
            if (entry instanceof PrivateKeyEntryRACF) {
               byte[] protectedKey = ((PrivateKeyEntryRACF)entry).protectedKey;

               EncryptedPrivateKeyInfo info;
               try {
                  info = new EncryptedPrivateKeyInfo(protectedKey);
               } catch (IOException ioe) {
                  throw new UnrecoverableKeyException(strings[26]);
               }

               // An entry of neither known kind leaves key null, and that null is returned.
               key = protector.decryptPrivateKey(info);
            }

            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[25], key);
            }

            return key;
         } else {
            return null;
         }
      }
   }

   /**
    * Returns a copy of the chain array for a private-key entry, so callers cannot reorder the
    * stored chain; the certificate objects themselves are shared. Trusted-certificate entries and
    * unknown aliases give null.
    */
   public Certificate[] engineGetCertificateChain(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[23], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[23], iae);
            debug.exit(16384L, sourceClass, strings[23]);
         }

         throw iae;
      } else {
         Object chain = null;
         Object entry = this.getEntry(alias);
         if (entry != null && entry instanceof PrivateKeyEntryRACF && ((PrivateKeyEntryRACF)entry).chain != null) {
            chain = ((PrivateKeyEntryRACF)entry).chain.clone();
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[23], chain);
         }

         return (Certificate[])chain;
      }
   }

   /**
    * For a trusted entry this returns its certificate, and for a private-key entry the first
    * element of its chain. It returns null when nothing matches or a key entry has no chain.
    */
   public Certificate engineGetCertificate(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[29], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[29], iae);
            debug.exit(16384L, sourceClass, strings[29]);
         }

         throw iae;
      } else {
         Certificate cert = null;
         Object entry = this.getEntry(alias);
         if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
               cert = ((TrustedCertEntryRACF)entry).cert;
            } else if (entry instanceof PrivateKeyEntryRACF && ((PrivateKeyEntryRACF)entry).chain != null) {
               cert = ((PrivateKeyEntryRACF)entry).chain[0];
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[29], cert);
         }

         return cert;
      }
   }

   /**
    * Returns a new Date copied from the stored one, so a caller that mutates the result leaves the
    * entry unchanged. It returns null for an unknown alias.
    */
   public Date engineGetCreationDate(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[69], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[69], iae);
            debug.exit(16384L, sourceClass, strings[69]);
         }

         throw iae;
      } else {
         Date date = null;
         Object entry = this.getEntry(alias);
         if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
               date = new Date(((TrustedCertEntryRACF)entry).date.getTime());
            } else if (entry instanceof PrivateKeyEntryRACF) {
               date = new Date(((PrivateKeyEntryRACF)entry).date.getTime());
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[69], date);
         }

         return date;
      }
   }

   /**
    * Applies this store's replacement rules before the base class stores the entry. When the alias
    * already exists, checkKeyEntry receives the key and certificate taken from a
    * trusted-certificate or private-key entry. Any other entry kind reaches checkKeyEntry with
    * both values null, so it is rejected for an existing alias.
    */
   public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, entry, protParam};
         debug.entry(16384L, sourceClass, strings[68], params);
      }

      // Null, empty and over-long aliases are refused before the base class ever sees the entry.
      checkAlias(alias);
      if (this.engineContainsAlias(alias)) {
         PrivateKey key = null;
         Certificate cert = null;
         if (entry instanceof KeyStore.TrustedCertificateEntry) {
            cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
         } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
            cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
         }

         this.checkKeyEntry(alias, key, cert, strings[67]);
      }

      // KeyStoreSpi's default implementation routes trusted certificates to
      // engineSetCertificateEntry and private keys to engineSetKeyEntry, and those methods repeat
      // the alias and replacement checks.
      super.engineSetEntry(alias, entry, protParam);
      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[68]);
      }

   }

   /**
    * Builds a new private-key entry: the key is encrypted through
    * KeyProtector2.encryptPrivateKeyMd5 with the given password, the creation date is now, and
    * certOwner is null. Because certOwner is null, a later replacement or deletion will not move
    * this entry into oldEntries.
    */
   private PrivateKeyEntryRACF createPrivateEntry(String alias, java.security.Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, password, chain};
         debug.entry(16384L, sourceClass, strings[27], params);
      }

      KeyProtector2 protector = new KeyProtector2(password);
      PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
      entry.alias = new String(alias);
      entry.certOwner = null;
      entry.date = new Date();

      try {
         // The cast to PrivateKey sits inside the try, so a key of another type is also reported
         // as a KeyStoreException that carries the cause.
         entry.protectedKey = protector.encryptPrivateKeyMd5((PrivateKey)key);
      } catch (Exception ex) {
         KeyStoreException kse = new KeyStoreException(strings[28], ex);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[27], ex);
            debug.exception(16384L, sourceClass, strings[27], kse);
            debug.exit(16384L, sourceClass, strings[27]);
         }

         throw kse;
      }

      // The chain array is copied so later changes to the caller's array do not reach the stored
      // entry; the caller must pass a non-null chain.
      entry.chain = chain.clone();
      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[27], entry);
      }

      return entry;
   }

   /**
    * Accepts aliases of 1 to 32 characters. "" fails the length check, a 32-character alias
    * passes, and a 33-character alias throws an IllegalArgumentException. A null alias is checked
    * first and gets the same message the other methods use for null.
    */
   private void checkAlias(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[2], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[2], iae);
            debug.exit(16384L, sourceClass, strings[2]);
         }

         throw iae;
      } else if (alias.length() < 1) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[3]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[2], iae);
            debug.exit(16384L, sourceClass, strings[2]);
         }

         throw iae;
      } else if (alias.length() > 32) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[4]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[2], iae);
            debug.exit(16384L, sourceClass, strings[2]);
         }

         throw iae;
      } else {
         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[2]);
         }

      }
   }

   /**
    * Stores a private key after validating in a fixed order: the chain must be non-null and
    * non-empty, then the key must be non-null. Only RSAPrivateKey, RSAPrivateCrtKey and
    * ECPrivateKey instances are stored. DSAPrivateKey and every other key type end in a
    * KeyStoreException with different messages.
    */
   public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, password, chain};
         debug.entry(16384L, sourceClass, strings[34], params);
      }

      // Secret keys are refused before the alias is validated, so a SecretKey passed with a null
      // alias reports the secret-key message, not the null-alias one.
      if (key instanceof SecretKey) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[37]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[34], iae);
            debug.exit(16384L, sourceClass, strings[34]);
         }

         throw iae;
      } else {
         this.checkAlias(alias);
         if (chain == null) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[36]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[34], iae);
               debug.exit(16384L, sourceClass, strings[34]);
            }

            throw iae;
         } else if (chain.length == 0) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[32]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[34], iae);
               debug.exit(16384L, sourceClass, strings[34]);
            }

            throw iae;
         } else if (key == null) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[33]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[34], iae);
               debug.exit(16384L, sourceClass, strings[34]);
            }

            throw iae;
         } else {
            // The fixed substitute is the same one engineGetKey uses, so the entry stays readable
            // without a password.
            if (password == null) {
               password = strings[15].toCharArray();
            }

            // For an existing alias, the new key and the first chain certificate must pass
            // checkKeyEntry. The current entry must not be a trusted certificate, and for X.509
            // both the new and the current certificate must be valid now.
            if (this.engineContainsAlias(alias)) {
               this.checkKeyEntry(alias, (PrivateKey)key, chain[0], strings[30]);
            }

            Object previous = null;
            // Holding the table's monitor makes the lookup, removal and insertion below one step
            // for every writer that locks the table the same way.
            synchronized(this.entries) {
               if (key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey || key instanceof ECPrivateKey) {
                  PrivateKeyEntryRACF newEntry = this.createPrivateEntry(alias, key, password, chain);
                  if (newEntry != null) {
                     previous = this.getEntry(alias);
                     if (null != previous) {
                        String owner = null;
                        if (previous instanceof TrustedCertEntryRACF) {
                           owner = ((TrustedCertEntryRACF)previous).certOwner;
                        } else if (previous instanceof PrivateKeyEntryRACF) {
                           owner = ((PrivateKeyEntryRACF)previous).certOwner;
                        }

                        // entries that carry an owner are kept so that they are still written out on store
                        if (null != owner) {
                           this.oldEntries.put(alias, previous);
                        }

                        // the previous entry may be held under another spelling of the alias
                        this.entries.values().remove(previous);
                     }

                     // The new entry is keyed by the alias exactly as passed. Replacing an entry
                     // stored as "Key" with the alias "KEY" leaves "KEY" in the enumeration.
                     this.entries.put(alias, newEntry);
                  }
               } else if (key instanceof DSAPrivateKey) {
                  KeyStoreException kse = new KeyStoreException(strings[31]);
                  if (debug != null) {
                     debug.exception(16384L, sourceClass, strings[34], kse);
                     debug.exit(16384L, sourceClass, strings[34]);
                  }

                  throw kse;
               } else {
                  KeyStoreException kse = new KeyStoreException(strings[35]);
                  if (debug != null) {
                     debug.exception(16384L, sourceClass, strings[34], kse);
                     debug.exit(16384L, sourceClass, strings[34]);
                  }

                  throw kse;
               }
            }

            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[34]);
            }

         }
      }
   }

   /**
    * Storing already-protected key bytes is not supported; this overload always throws a
    * KeyStoreException after tracing.
    */
   public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, chain};
         debug.entry(16384L, sourceClass, strings[34], params);
      }

      KeyStoreException kse = new KeyStoreException(strings[54]);
      if (debug != null) {
         debug.exception(16384L, sourceClass, strings[34], kse);
         debug.exit(16384L, sourceClass, strings[34]);
      }

      throw kse;
   }

   /**
    * Stores a trusted certificate under the alias. It replaces an earlier trusted-certificate
    * entry but refuses to overwrite a private-key entry. Alias validation and the replacement
    * checks run inside the table lock, so the state that is checked is the state that is changed.
    */
   public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[12], alias, cert);
      }

      synchronized(this.entries) {
         this.checkAlias(alias);
         // With an existing alias checkKeyEntry gets a null key, so an existing private-key entry
         // is rejected there. A null certificate also fails there, before the null test below is
         // reached.
         if (this.engineContainsAlias(alias)) {
            this.checkKeyEntry(alias, null, cert, strings[13]);
         }

         // Only a new alias reaches this test with a null certificate.
         if (cert == null) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[10]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[14], iae);
               debug.exit(16384L, sourceClass, strings[14]);
            }

            throw iae;
         } else {
            // Any entry that is not a trusted certificate makes the call fail, so a private-key
            // entry is never turned into a certificate entry here.
            Object previous = this.getEntry(alias);
            if (null != previous && !(previous instanceof TrustedCertEntryRACF)) {
               KeyStoreException kse = new KeyStoreException(strings[11]);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[14], kse);
                  debug.exit(16384L, sourceClass, strings[14]);
               }

               throw kse;
            } else {
               TrustedCertEntryRACF newEntry = new TrustedCertEntryRACF();
               newEntry.alias = new String(alias);
               newEntry.certOwner = null;
               newEntry.date = new Date();
               newEntry.cert = cert;
               // Only a trusted entry with an owner is kept in oldEntries. Entries created by this
               // class have a null owner and are simply dropped; entries read by engineLoad always
               // have an owner.
               if (null != previous && null != ((TrustedCertEntryRACF)previous).certOwner) {
                  this.oldEntries.put(alias, previous);
               }

               if (null != previous) {
                  this.entries.values().remove(previous);
               }

               this.entries.put(alias, newEntry);
            }
         }
      }

      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[14]);
      }

   }

   /**
    * Decides whether an existing alias may be overwritten. A key entry may only be replaced
    * together with a new key, a certificate entry only without a key, and a certificate must
    * always be given. For X.509 both the new certificate and the one now stored under the alias
    * must be within their validity period at the current time; other certificate types are
    * refused. The operation name is spliced into each message.
    */
   private void checkKeyEntry(String alias, PrivateKey key, Certificate cert, String operation) throws KeyStoreException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[41], operation);
         HexDumpEncoder encoder = new HexDumpEncoder();
      }

      if (true == this.engineIsKeyEntry(alias) && null == key) {
         KeyStoreException kse = new KeyStoreException(strings[52] + operation + strings[50] + strings[43]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[41], kse);
            debug.exit(16384L, sourceClass, strings[41], strings[53]);
         }

         throw kse;
      } else if (true == this.engineIsCertificateEntry(alias) && null != key) {
         KeyStoreException kse = new KeyStoreException(strings[52] + operation + strings[50] + strings[40]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[41], kse);
            debug.exit(16384L, sourceClass, strings[41], strings[53]);
         }

         throw kse;
      } else if (null == cert) {
         KeyStoreException kse = new KeyStoreException(strings[52] + operation + strings[50] + strings[48]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[41], kse);
            debug.exit(16384L, sourceClass, strings[41], strings[53]);
         }

         throw kse;
      } else if (cert instanceof X509Certificate) {
         // An expired new certificate gives a KeyStoreException. Any other validity failure, such
         // as a certificate that is not yet valid, is rethrown as a RuntimeException with the
         // original cause.
         try {
            ((X509Certificate)cert).checkValidity();
         } catch (Exception ex) {
            if (ex instanceof CertificateExpiredException) {
               KeyStoreException kse = new KeyStoreException(strings[52] + operation + strings[50] + strings[44]);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[41], kse);
                  debug.exit(16384L, sourceClass, strings[41], strings[53]);
               }

               throw kse;
            } else {
               RuntimeException re = new RuntimeException(strings[47] + operation + "", ex);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[41], re);
                  debug.exit(16384L, sourceClass, strings[41], strings[49]);
               }

               throw re;
            }
         }

         // The stored certificate is cast inside the try. A non-X.509 stored certificate therefore
         // ends in the RuntimeException branch, because the failed cast is caught with the other
         // failures. Its expiry is a KeyStoreException, as for the new certificate.
         try {
            ((X509Certificate)this.engineGetCertificate(alias)).checkValidity();
         } catch (Exception ex) {
            if (ex instanceof CertificateExpiredException) {
               KeyStoreException kse = new KeyStoreException(strings[52] + operation + strings[50] + strings[45]);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[41], kse);
                  debug.exit(16384L, sourceClass, strings[41], strings[53]);
               }

               throw kse;
            } else {
               RuntimeException re = new RuntimeException(strings[39] + operation + "", ex);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[41], re);
                  debug.exit(16384L, sourceClass, strings[41], strings[53]);
               }

               throw re;
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[41], strings[46]);
         }

      } else {
         KeyStoreException kse = new KeyStoreException(strings[42] + operation + strings[50] + strings[51]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[41], kse);
            debug.exit(16384L, sourceClass, strings[41], strings[53]);
         }

         throw kse;
      }
   }

   /**
    * Removes the entry found by getEntry, so "KEY" deletes an entry stored as "key"; an unknown
    * alias is ignored without error. An entry with a non-null owner is first copied to oldEntries
    * under the alias as passed.
    */
   public void engineDeleteEntry(String alias) throws KeyStoreException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[55], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[55], iae);
            debug.exit(16384L, sourceClass, strings[55]);
         }

         throw iae;
      } else {
         synchronized(this.entries) {
            Object entry = this.getEntry(alias);
            if (entry != null) {
               String owner = null;
               if (entry instanceof TrustedCertEntryRACF) {
                  owner = ((TrustedCertEntryRACF)entry).certOwner;
               } else if (entry instanceof PrivateKeyEntryRACF) {
                  owner = ((PrivateKeyEntryRACF)entry).certOwner;
               }

               if (null != owner) {
                  this.oldEntries.put(alias, entry);
               }

               // Removing by value drops the mapping even when its key differs in case from the
               // alias passed in. Collection.remove on the values view removes a single mapping
               // whose value is equal.
               this.entries.values().remove(entry);
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[55]);
         }

      }
   }

   /**
    * Lists only live entries; aliases held in oldEntries are not included.
    */
   public Enumeration engineAliases() {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[58]);
         debug.exit(16384L, sourceClass, strings[58], this.entries.keys());
      }

      return this.entries.keys();
   }

   /**
    * True when getEntry finds a match, so the test ignores case: with "Key" stored, "KEY" returns
    * true.
    */
   public boolean engineContainsAlias(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[24], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[24], iae);
            debug.exit(16384L, sourceClass, strings[24]);
         }

         throw iae;
      } else {
         boolean contains = false;
         if (null != this.getEntry(alias)) {
            contains = true;
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[24], new Boolean(contains));
         }

         return contains;
      }
   }

   /**
    * Counts live entries only; oldEntries is left out even though engineStore writes it.
    */
   public int engineSize() {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[0]);
         debug.exit(16384L, sourceClass, strings[0], this.entries.size());
      }

      return this.entries.size();
   }

   /**
    * The test ignores case through getEntry. It is true only for a PrivateKeyEntryRACF and false
    * for an unknown alias.
    */
   public boolean engineIsKeyEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[56], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[56], iae);
            debug.exit(16384L, sourceClass, strings[56]);
         }

         throw iae;
      } else {
         boolean isKey = false;
         Object entry = this.getEntry(alias);
         if (null != entry && entry instanceof PrivateKeyEntryRACF) {
            isKey = true;
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[56], isKey);
         }

         return isKey;
      }
   }

   /**
    * The test ignores case through getEntry. It is true only for a TrustedCertEntryRACF and false
    * for an unknown alias.
    */
   public boolean engineIsCertificateEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[38], alias);
      }

      if (alias == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[38], iae);
            debug.exit(16384L, sourceClass, strings[38]);
         }

         throw iae;
      } else {
         boolean isCert = false;
         Object entry = this.getEntry(alias);
         if (null != entry && entry instanceof TrustedCertEntryRACF) {
            isCert = true;
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[38], isCert);
         }

         return isCert;
      }
   }

   /**
    * Scans live entries in hashtable order and returns the first alias whose certificate equals
    * the argument, comparing a trusted entry's certificate or a key entry's first chain
    * certificate. When several entries hold the same certificate, the alias returned depends on
    * that order; null means no match.
    */
   public String engineGetCertificateAlias(Certificate cert) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[57], cert);
      }

      Enumeration aliases = this.entries.keys();

      while(aliases.hasMoreElements()) {
         String alias = (String)aliases.nextElement();
         // The key came from the enumeration, so an exact get is enough and the case-insensitive
         // fallback is not needed.
         Object entry = this.entries.get(alias);
         Certificate entryCert;
         if (entry instanceof TrustedCertEntryRACF) {
            entryCert = ((TrustedCertEntryRACF)entry).cert;
         } else {
            // Key entries without a chain have no certificate to compare and are skipped.
            if (!(entry instanceof PrivateKeyEntryRACF) || ((PrivateKeyEntryRACF)entry).chain == null) {
               continue;
            }

            entryCert = ((PrivateKeyEntryRACF)entry).chain[0];
         }

         if (entryCert.equals(cert)) {
            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[57], alias);
            }

            return alias;
         }
      }

      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[57], (Object)null);
      }

      return null;
   }

   /**
    * Under the table lock, writes an object stream with the store name, the magic number,
    * version1, and the counts of old and live entries. The old entries follow, then the live ones
    * as serialized objects, and last the digest of everything written before it. computeDigest
    * seeds the digest from the password, or from the fixed substitute when the password is null.
    */
   public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[16], stream, password);
      }

      if (stream == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[17]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[16], iae);
            debug.exit(16384L, sourceClass, strings[16]);
         }

         throw iae;
      } else {
         // Every shown writer of either table locks this monitor, so the counts written up front
         // match the objects that follow.
         synchronized(this.entries) {
            char[] passwordCopy;
            // A null password falls back to the same fixed value the key setters use.
            if (password == null) {
               passwordCopy = strings[15].toCharArray();
            } else {
               passwordCopy = password.clone();
            }

            MessageDigest digest = this.computeDigest(passwordCopy);
            // The ObjectOutputStream constructor writes its stream header through the
            // DigestOutputStream, so the header bytes are covered by the digest too.
            ObjectOutputStream out = new ObjectOutputStream(new DigestOutputStream(stream, digest));
            out.writeObject(storeName);
            out.writeInt(magic);
            out.writeInt(version1);
            // The counts give how many serialized objects follow in each group, old entries first.
            out.writeInt(this.oldEntries.size());
            out.writeInt(this.entries.size());
            Enumeration oldAliases = this.oldEntries.keys();

            while(oldAliases.hasMoreElements()) {
               Object oldEntry = this.oldEntries.get(oldAliases.nextElement());
               out.writeObject(oldEntry);
            }

            Enumeration aliases = this.entries.keys();

            while(aliases.hasMoreElements()) {
               Object storedEntry = this.entries.get(aliases.nextElement());
               out.writeObject(storedEntry);
            }

            // Flushing before digest() pushes buffered object data through the DigestOutputStream
            // so that it is covered. The digest bytes themselves are written only after the digest
            // is computed.
            out.flush();
            out.write(digest.digest());
            out.flush();
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[16]);
         }

      }
   }

   /**
    * Replaces the live entries with those read from a stream of ints, UTF strings, longs and
    * length-prefixed byte arrays: magic, version, an entry count, then each entry introduced by a
    * tag. A null stream leaves the store unchanged. With a password, the bytes read are fed to a
    * password-seeded digest and compared to the trailing digest; with a null password no digest is
    * read or checked.
    */
   public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[62], stream, password);
      }

      synchronized(this.entries) {
         MessageDigest digest = null;
         CertificateFactory factory = null;
         Hashtable factories = null;
         if (stream == null) {
            return;
         }

         DataInputStream in;
         // Reading through the DigestInputStream adds the header ints and every entry byte to the
         // digest.
         if (password != null) {
            digest = this.computeDigest(password);
            in = new DataInputStream(new DigestInputStream(stream, digest));
         } else {
            in = new DataInputStream(stream);
         }

         int storedMagic = in.readInt();
         int storedVersion = in.readInt();
         // Anything other than the expected magic with version 1 or 2 is refused with an
         // IOException before any entry is cleared.
         if (storedMagic == magic && (storedVersion == version1 || storedVersion == version2)) {
            // Version 1 uses one factory for a single fixed certificate type. It tries the
            // provider named in the strings table first and falls back to any provider when that
            // one is not installed.
            if (storedVersion == version1) {
               try {
                  factory = CertificateFactory.getInstance(strings[66], strings[8]);
               } catch (NoSuchProviderException nspe) {
                  factory = CertificateFactory.getInstance(strings[66]);
               }
            } else {
               // Version 2 resolves a factory per certificate from its stored type name; 3 is only
               // the initial capacity of the cache.
               factories = new Hashtable(3);
            }

            // The live table is cleared only after the header checks pass. An exception from here
            // on leaves it holding the entries read so far, and oldEntries is kept as it was.
            this.entries.clear();
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
               // Tag 1 introduces a private-key entry and tag 2 a trusted-certificate entry; any
               // other tag throws an IOException.
               int tag = in.readInt();
               if (tag == 1) {
                  PrivateKeyEntryRACF keyEntry = new PrivateKeyEntryRACF();
                  String entryAlias = in.readUTF();
                  keyEntry.alias = new String(entryAlias);
                  // Loaded entries always get a non-null certOwner, so a later replacement or
                  // deletion moves them into oldEntries.
                  keyEntry.certOwner = new String(in.readUTF());
                  keyEntry.date = new Date(in.readLong());

                  // Array sizes come from the stream; an allocation too large for memory is turned
                  // into an IOException instead of an OutOfMemoryError.
                  try {
                     keyEntry.protectedKey = new byte[in.readInt()];
                  } catch (OutOfMemoryError oome) {
                     throw new IOException(strings[60], oome);
                  }

                  // readFully fills the whole array or throws EOFException when the stream ends
                  // early.
                  in.readFully(keyEntry.protectedKey);

                  try {
                     keyEntry.chain = new Certificate[in.readInt()];
                  } catch (OutOfMemoryError oome) {
                     throw new IOException(strings[61], oome);
                  }

                  for(int j = 0; j < keyEntry.chain.length; ++j) {
                     byte[] encoded;
                     if (storedVersion == version2) {
                        String certType = in.readUTF();
                        // Factories are cached by type name. A chain of three certificates of one
                        // type makes one getInstance call and two cache hits.
                        if (factories.containsKey(certType)) {
                           factory = (CertificateFactory)factories.get(certType);
                        } else {
                           try {
                              factory = CertificateFactory.getInstance(certType, strings[8]);
                           } catch (NoSuchProviderException nspe) {
                              factory = CertificateFactory.getInstance(certType);
                           }

                           factories.put(certType, factory);
                        }
                     }

                     // In version 2 the certificate length follows its type name; in version 1 it
                     // is read directly.
                     try {
                        encoded = new byte[in.readInt()];
                     } catch (OutOfMemoryError oome) {
                        throw new IOException(strings[64], oome);
                     }

                     in.readFully(encoded);
                     ByteArrayInputStream bytesIn = new ByteArrayInputStream(encoded);
                     // Each certificate is decoded from its own byte array, so the factory sees
                     // only that certificate's bytes and cannot read into the fields that follow.
                     keyEntry.chain[j] = factory.generateCertificate(bytesIn);
                     bytesIn.close();
                  }

                  // Entries are keyed by the alias read from the stream, so a later entry with the
                  // same alias overwrites an earlier one.
                  this.entries.put(entryAlias, keyEntry);
               } else {
                  if (tag != 2) {
                     throw new IOException(strings[59]);
                  }

                  TrustedCertEntryRACF certEntry = new TrustedCertEntryRACF();
                  String entryAlias = in.readUTF();
                  certEntry.alias = new String(entryAlias);
                  certEntry.certOwner = new String(in.readUTF());
                  certEntry.date = new Date(in.readLong());
                  // Trusted entries in version 2 carry the type name before the certificate
                  // length, just as each chain element of a key entry does.
                  if (storedVersion == version2) {
                     String certType = in.readUTF();
                     if (factories.containsKey(certType)) {
                        factory = (CertificateFactory)factories.get(certType);
                     } else {
                        try {
                           factory = CertificateFactory.getInstance(certType, strings[8]);
                        } catch (NoSuchProviderException nspe) {
                           factory = CertificateFactory.getInstance(certType);
                        }

                        factories.put(certType, factory);
                     }
                  }

                  byte[] encoded;
                  try {
                     encoded = new byte[in.readInt()];
                  } catch (OutOfMemoryError oome) {
                     throw new IOException(strings[64], oome);
                  }

                  in.readFully(encoded);
                  ByteArrayInputStream bytesIn = new ByteArrayInputStream(encoded);
                  certEntry.cert = factory.generateCertificate(bytesIn);
                  bytesIn.close();
                  this.entries.put(entryAlias, certEntry);
               }
            }

            // digest() runs before the stored bytes are read, so the trailing digest is not part
            // of what it covers. The stored value must be as long as the digest output.
            if (password != null) {
               byte[] computed = digest.digest();
               byte[] stored = new byte[computed.length];
               in.readFully(stored);

               // The bytes are compared one by one, and the first mismatch throws an IOException;
               // the loaded entries are already in the table at that point.
               for(int i = 0; i < computed.length; ++i) {
                  if (computed[i] != stored[i]) {
                     throw new IOException(strings[63]);
                  }
               }
            }

            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[62]);
            }

         } else {
            throw new IOException(strings[65]);
         }
      }
   }

   /**
    * Creates a digest of the algorithm named in the strings table, preferring the provider named
    * there and falling back to any provider. It primes the digest with the password and then a
    * fixed string, so stream bytes are hashed after them. For example, the char 'A' (0x0041)
    * contributes bytes 0x00 and 0x41, and a 5-char password contributes 10 bytes.
    */
   private MessageDigest computeDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[7], password);
      }

      MessageDigest digest = null;

      try {
         digest = MessageDigest.getInstance(strings[6], strings[8]);
      } catch (NoSuchProviderException nspe) {
         digest = MessageDigest.getInstance(strings[6]);
      }

      // password chars as big-endian byte pairs
      byte[] passwordBytes = new byte[password.length * 2];
      int pos = 0;

      for(int i = 0; i < password.length; ++i) {
         passwordBytes[pos++] = (byte)(password[i] >> 8);
         passwordBytes[pos++] = (byte)password[i];
      }

      digest.update(passwordBytes);

      // The temporary byte copy of the password is zeroed once it has been hashed; the char array
      // passed in is left as it is.
      for(int i = 0; i < passwordBytes.length; ++i) {
         passwordBytes[i] = 0;
      }

      // The fixed string is encoded with the charset named in the strings table. An unknown
      // charset name throws the declared UnsupportedEncodingException.
      digest.update(strings[9].getBytes(strings[5]));
      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[7], digest);
      }

      return digest;
   }

   /**
    * Tries an exact alias lookup first, which is a single hashtable probe. Only on a miss does it
    * scan every key, returning the first case-insensitive match in enumeration order. With "Key"
    * stored, a lookup of "KEY" misses the probe and then matches "Key" in the scan. It returns
    * null when neither step finds anything.
    */
   private Object getEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[19], alias);
      }

      Object entry = this.entries.get(alias);
      if (null == entry) {
         // fall back to a case-insensitive alias match
         Enumeration aliases = this.entries.keys();

         while(aliases.hasMoreElements()) {
            String candidate = (String)aliases.nextElement();
            if (debug != null) {
               debug.text(16384L, sourceClass, strings[18], candidate);
            }

            // compareToIgnoreCase compares char by char after case folding, so "key" and "KEY"
            // give 0 while "key1" and "key" do not.
            if (alias.compareToIgnoreCase(candidate) == 0) {
               entry = this.entries.get(candidate);
               if (debug != null) {
                  debug.exit(16384L, sourceClass, strings[22], entry);
               }

               return entry;
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[20], (Object)null);
         }

         return null;
      } else {
         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[21], entry);
         }

         return entry;
      }
   }

   static {
      // Builds the message table once at class load; indexes 0 to 69 are all filled before the
      // array is published to strings.
      String[] decoded = new String[70];
      decoded[0] = decodeString(decodeChars(""));
      decoded[1] = decodeString(decodeChars(""));
      decoded[2] = decodeString(decodeChars(""));
      decoded[3] = decodeString(decodeChars(""));
      decoded[4] = decodeString(decodeChars(""));
      decoded[5] = decodeString(decodeChars(""));
      decoded[6] = decodeString(decodeChars(""));
      decoded[7] = decodeString(decodeChars(""));
      decoded[8] = decodeString(decodeChars(""));
      decoded[9] = decodeString(decodeChars(""));
      decoded[10] = decodeString(decodeChars(""));
      decoded[11] = decodeString(decodeChars(""));
      decoded[12] = decodeString(decodeChars(""));
      decoded[13] = decodeString(decodeChars(""));
      decoded[14] = decodeString(decodeChars(""));
      decoded[15] = decodeString(decodeChars(""));
      decoded[16] = decodeString(decodeChars(""));
      decoded[17] = decodeString(decodeChars(""));
      decoded[18] = decodeString(decodeChars(""));
      decoded[19] = decodeString(decodeChars(""));
      decoded[20] = decodeString(decodeChars(""));
      decoded[21] = decodeString(decodeChars(""));
      decoded[22] = decodeString(decodeChars(""));
      decoded[23] = decodeString(decodeChars(""));
      decoded[24] = decodeString(decodeChars(""));
      decoded[25] = decodeString(decodeChars(""));
      decoded[26] = decodeString(decodeChars(""));
      decoded[27] = decodeString(decodeChars(""));
      decoded[28] = decodeString(decodeChars(""));
      decoded[29] = decodeString(decodeChars(""));
      decoded[30] = decodeString(decodeChars(""));
      decoded[31] = decodeString(decodeChars(""));
      decoded[32] = decodeString(decodeChars(""));
      decoded[33] = decodeString(decodeChars(""));
      decoded[34] = decodeString(decodeChars(""));
      decoded[35] = decodeString(decodeChars(""));
      decoded[36] = decodeString(decodeChars(""));
      decoded[37] = decodeString(decodeChars(""));
      decoded[38] = decodeString(decodeChars(""));
      decoded[39] = decodeString(decodeChars(""));
      decoded[40] = decodeString(decodeChars(""));
      decoded[41] = decodeString(decodeChars(""));
      decoded[42] = decodeString(decodeChars(""));
      decoded[43] = decodeString(decodeChars(""));
      decoded[44] = decodeString(decodeChars(""));
      decoded[45] = decodeString(decodeChars(""));
      decoded[46] = decodeString(decodeChars(""));
      decoded[47] = decodeString(decodeChars(""));
      decoded[48] = decodeString(decodeChars(""));
      decoded[49] = decodeString(decodeChars(""));
      decoded[50] = decodeString(decodeChars(""));
      decoded[51] = decodeString(decodeChars(""));
      decoded[52] = decodeString(decodeChars(""));
      decoded[53] = decodeString(decodeChars(""));
      decoded[54] = decodeString(decodeChars(""));
      decoded[55] = decodeString(decodeChars(""));
      decoded[56] = decodeString(decodeChars(""));
      decoded[57] = decodeString(decodeChars(""));
      decoded[58] = decodeString(decodeChars(""));
      decoded[59] = decodeString(decodeChars(""));
      decoded[60] = decodeString(decodeChars(""));
      decoded[61] = decodeString(decodeChars(""));
      decoded[62] = decodeString(decodeChars(""));
      decoded[63] = decodeString(decodeChars(""));
      decoded[64] = decodeString(decodeChars(""));
      decoded[65] = decodeString(decodeChars(""));
      decoded[66] = decodeString(decodeChars(""));
      decoded[67] = decodeString(decodeChars(""));
      decoded[68] = decodeString(decodeChars(""));
      decoded[69] = decodeString(decodeChars(""));
      strings = decoded;
      // Each method tests debug before use, so if getInstance returns null, tracing is off
      // everywhere.
      debug = Debug.getInstance(decodeString(decodeChars("")));
      sourceClass = decodeString(decodeChars(""));
   }
}
