// Stand-in for the device's "AndroidKeyStore" JCA provider, which a JVM host does not have: an
// in-memory key store and an RSA key pair generator that files each generated pair under the alias
// of the key spec it is initialised with (KeyGenParameterSpec or the older KeyPairGeneratorSpec,
// both read through getKeystoreAlias()). The keys are plain JDK RSA keys, so the default providers'
// Cipher "RSA/ECB/PKCS1Padding" takes them. An entry's certificate only carries the public key (it
// is not a real X.509 certificate). Nothing is kept on disk.
package net.zalsarix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Once install() has added the provider, KeyStore.getInstance("AndroidKeyStore") and
 * KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") resolve to the two nested classes. Both
 * share the static KEYS map: generateKeyPair files an entry under the spec's alias, and the key
 * store reads, lists and deletes those entries. Entries last only as long as the JVM.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /**
     * alias -> stored key pair, shared by every key store and generator instance.
     */
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new RsaKeyPairGenerator();
            }
        });
    }

    /**
     * Adds the provider once per JVM; later calls do nothing.
     */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static final class StoredKey {
        final PrivateKey privateKey;
        final Certificate certificate;
        final Date created = new Date();

        StoredKey(KeyPair keyPair) {
            // The private key is a plain JDK key whose encoding can be read out, whereas the
            // device store keeps private key material non-exportable.
            privateKey = keyPair.getPrivate();
            certificate = new PublicKeyCertificate(keyPair.getPublic());
        }
    }

    /**
     * Holds just the public key; verify accepts only that same key, as for a self-signed one.
     */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("PublicKey");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            if (!publicKey.equals(key)) {
                throw new SignatureException("Not the key of this certificate");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : stored.privateKey;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : new Certificate[]{stored.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : stored.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : new Date(stored.created.getTime());
        }

        /**
         * Like the device's store, entries need no password.
         */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            StoredKey stored = KEYS.get(alias);
            return stored == null ? null : new KeyStore.PrivateKeyEntry(stored.privateKey, new Certificate[]{stored.certificate});
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Unlike the device store, which can import a key entry given with a KeyProtection
            // parameter, this one rejects every import.
            throw new KeyStoreException("Keys are only made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are only made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The device store can also hold trusted certificate entries; here none can be added,
            // so engineIsCertificateEntry is false for every alias.
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, StoredKey> entry : KEYS.entrySet()) {
                if (entry.getValue().certificate.equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The AndroidKeyStore cannot be stored");
        }

        /**
         * Takes no stream, as on a device: load(null).
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("The AndroidKeyStore is loaded without a stream");
            }
        }
    }

    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
        private int keySize = 2048;
        private String alias;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            this.keySize = keySize;
        }

        /**
         * Read through reflection, so both spec classes work, from whichever class loader they
         * come.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                // Only the alias is taken from the spec; its key size, purposes, paddings and
                // validity are ignored. The pair is therefore 2048 bits, or whatever
                // initialize(int) set, where the device would use the spec's own size.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Spec without getKeystoreAlias(): " + params, e);
            }
            if (alias == null) {
                throw new InvalidAlgorithmParameterException("Spec without alias: " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialised with a key spec naming an alias");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                KeyPair keyPair = generator.generateKeyPair();
                KEYS.put(alias, new StoredKey(keyPair));
                return keyPair;
            } catch (Exception e) {
                throw new ProviderException("RSA key pair generation failed", e);
            }
        }
    }
}
