/*
 * Builds the SSL socket factory for GMTLS connections. It registers the BGM security provider and
 * picks a default certificate directory. It then makes trust managers from a root certificate and
 * key managers from a signing pair and an encryption pair of certificate and key files. A GMTLS
 * SSLContext is initialized with them, and its socket factory is stored in the inherited _factory
 * field. resolveGmtlsClientCert fills signKm and encKm before resolveKeyManagers reads them, so
 * that order must hold. Missing algorithms and certificate or key failures surface as a
 * PSQLException with CONNECTION_FAILURE.
 */
package com.huawei.gaussdb.jdbc.ssl;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.jdbc.SslMode;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.ObjectFactory;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.callback.CallbackHandler;

import org.openeuler.BGMProvider;

public class LibPQGmtlsFactory extends WrappedFactory {
    /**
     * Volatile so the unlocked first read in insertBGMProvider sees a write made inside the
     * synchronized block by another thread; the flag is shared by every instance in the JVM.
     */
    private static volatile boolean isBGMProviderInserted = false;
    private static Log LOGGER = Logger.getLogger(LibPQGmtlsFactory.class.getName());
    /**
     * Managers for the signing and the encryption certificate/key pair; assigned in
     * resolveGmtlsClientCert, then read by resolveKeyManagers and throwKeyManagerException.
     */
    LazyKeyManager signKm;
    LazyKeyManager encKm;

    public LibPQGmtlsFactory(Properties info) throws PSQLException {
        try {
            // The provider must be registered before SSLContext.getInstance("GMTLS") below, which
            // looks the protocol up among installed providers.
            insertBGMProvider();

            String sep = System.getProperty("file.separator");
            String defaultDir;
            // Example: on Linux with user.home set to /home/u this gives /home/u/.postgresql/; on
            // Windows it is APPDATA followed by postgresql and a separator. Each default file name
            // below is appended to this value.
            if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows")) {
                defaultDir = System.getenv("APPDATA") + sep + "postgresql" + sep;
            } else {
                defaultDir = System.getProperty("user.home") + sep + ".postgresql" + sep;
            }

            TrustManager[] trustManagers = resolveGmtlsRootCert(info, defaultDir);
            KeyManager[] keyManagers = resolveGmtlsClientCert(info, defaultDir);

            SSLContext ctx = SSLContext.getInstance("GMTLS");
            try {
                // getInstanceStrong can itself throw NoSuchAlgorithmException; that goes to the
                // outer catch, not to the KeyManagementException handler.
                ctx.init(keyManagers, trustManagers, SecureRandom.getInstanceStrong());
            } catch (KeyManagementException ex) {
                LOGGER.error("Could not initialize GMTLS context.", ex);
                throw new PSQLException(GT.tr("Could not initialize GMTLS context."), PSQLState.CONNECTION_FAILURE, ex);
            }
            this._factory = ctx.getSocketFactory();
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Could not find a java cryptographic algorithm.", ex);
            throw new PSQLException(GT.tr("Could not find a java cryptographic algorithm: {0}.", ex.getMessage()),
                PSQLState.CONNECTION_FAILURE, ex);
        }
    }

    @Override
    public String toString() {
        return "LibPQGmtlsFactory";
    }

    /**
     * Double-checked: the first test skips locking once the work is done, and the second test
     * under the class lock stops two threads that both saw false from inserting the provider
     * twice. Position 1 gives BGMProvider the highest preference among providers.
     */
    private static void insertBGMProvider() {
        if (isBGMProviderInserted) {
            return;
        }
        synchronized (LibPQGmtlsFactory.class) {
            if (!isBGMProviderInserted) {
                Security.insertProviderAt(new BGMProvider(), 1);
                isBGMProviderInserted = true;
            }
        }
    }


    /**
     * Returns the trust managers for the server check. If the SSL mode does not verify
     * certificates, the root file is never opened and a single NonValidatingTM is returned.
     * Otherwise every certificate in the file (root.crt in defaultDir when unset) is put into an
     * in-memory JKS store, and a PKIX TrustManagerFactory is built from it.
     */
    private final TrustManager[] resolveGmtlsRootCert(Properties info, String defaultDir) throws PSQLException, NoSuchAlgorithmException {
        // check for the root certificate file
        String gmRootCertFile = PGProperty.SSL_ROOT_CERT.get(info);
        if (gmRootCertFile == null) {
            gmRootCertFile = defaultDir + "root.crt";
        }
        TrustManager[] tm = null;
        SslMode sslMode = SslMode.of(info);
        if (!sslMode.verifyCertificate()) {
            // server validation is not required
            tm = new TrustManager[]{new NonValidatingFactory.NonValidatingTM()};
        } else {

            KeyStore ks;
            try {
                ks = KeyStore.getInstance("jks");
            } catch (KeyStoreException ex) {
                LOGGER.error("Ks KeyStore not available.", ex);
                // A missing keystore type is rethrown as NoSuchAlgorithmException so that the
                // constructor's catch reports it.
                throw new NoSuchAlgorithmException("jks KeyStore not available: " + ex.getMessage(), ex);
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            try (InputStream fis = Files.newInputStream(Paths.get(gmRootCertFile))) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // generateCertificates reads every certificate in the stream, so a file holding a
                // chain of three yields the aliases cert0, cert1 and cert2.
                Certificate[] certs = cf.generateCertificates(fis).toArray(new Certificate[]{});
                // load(null, null) initializes an empty in-memory store; KeyStore refuses
                // setCertificateEntry until it has been loaded.
                ks.load(null, null);
                for (int i = 0; i < certs.length; i++) {
                    ks.setCertificateEntry("cert" + i, certs[i]);
                }
                tmf.init(ks);

            } catch (IOException ex) {
                ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                    GT.tr("Could not open GMTLS root certificate file {0}.", gmRootCertFile),
                    PSQLState.CONNECTION_FAILURE, ex));
            } catch (GeneralSecurityException gsex) {
                LOGGER.error("Loading the GMTLS root certificate " + gmRootCertFile + " into a TrustManager failed.");
                throw new PSQLException(
                    GT.tr("Loading the GMTLS root certificate {0} into a TrustManager failed.", gmRootCertFile),
                    PSQLState.CONNECTION_FAILURE, gsex);
            }
            tm = tmf.getTrustManagers();
        }
        return tm;
    }


    /**
     * Chooses the password callback and resolves the four certificate and key paths, each falling
     * back to a file in defaultDir. It then builds signKm and encKm and hands off to
     * resolveKeyManagers.
     */
    private final KeyManager[] resolveGmtlsClientCert(Properties info, String defaultDir) throws PSQLException, NoSuchAlgorithmException {
        // check for the gmtls password callback
        CallbackHandler cbh = null;
        String sslPasswordCallback = PGProperty.SSL_PASSWORD_CALLBACK.get(info);
        if (sslPasswordCallback != null) {
            try {
                // The class named in SSL_PASSWORD_CALLBACK is built through ObjectFactory with the
                // connection properties; any reflection failure is reported as a
                // connection-failure PSQLException.
                cbh = ObjectFactory.instantiate(CallbackHandler.class, sslPasswordCallback, info, false, null);
            } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                    GT.tr("The password callback class provided {0} could not be instantiated: {1}", sslPasswordCallback, ex.getMessage()),
                    PSQLState.CONNECTION_FAILURE, ex));
            }
        } else {
            cbh = new LibPQFactory.ConsoleCallbackHandler(PGProperty.SSL_PASSWORD.get(info));
        }

        // True when either file of the signing pair was defaulted; for example, SSL_CERT given but
        // SSL_KEY unset still sets it through the postgresql.pk8 default.
        boolean hasDefaultSignFile = false;
        String gmCertFile = PGProperty.SSL_CERT.get(info);
        if (gmCertFile == null) {
            hasDefaultSignFile = true;
            gmCertFile = defaultDir + "postgresql.crt";
        }
        // set the gmtls key file with the default location
        String gmKeyFile = PGProperty.SSL_KEY.get(info);
        if (gmKeyFile == null) {
            hasDefaultSignFile = true;
            gmKeyFile = defaultDir + "postgresql.pk8";
        }

        // The same rule holds for the encryption pair, with postgresql_enc.crt and
        // postgresql_enc.pk8 as the defaults.
        boolean hasDefaultEncFile = false;
        // check for the gmtls cert file
        String gmEncCertFile = PGProperty.SSL_ENC_CERT.get(info);
        if (gmEncCertFile == null) {
            hasDefaultEncFile = true;
            gmEncCertFile = defaultDir + "postgresql_enc.crt";
        }
        // check for the gmtls key file
        String gmEncKeyFile = PGProperty.SSL_ENC_KEY.get(info);
        if (gmEncKeyFile == null) {
            hasDefaultEncFile = true;
            gmEncKeyFile = defaultDir + "postgresql_enc.pk8";
        }

        // A property set explicitly to an empty value is passed as null, while an unset one has
        // already been replaced by its default path above.
        this.signKm = new LazyKeyManager(
            ("".equals(gmCertFile) ? null : gmCertFile),
            ("".equals(gmKeyFile) ? null : gmKeyFile),
            cbh, hasDefaultSignFile, PGProperty.SSL_PRIVATEKEY_FACTORY.get(info));
        this.encKm = new LazyKeyManager(
            ("".equals(gmEncCertFile) ? null : gmEncCertFile),
            ("".equals(gmEncKeyFile) ? null : gmEncKeyFile),
            cbh, hasDefaultEncFile, PGProperty.SSL_PRIVATEKEY_FACTORY.get(info));

        return resolveKeyManagers(info);
    }

    /**
     * When both private keys are present, both pairs go into one in-memory PKCS12 store under the
     * aliases sign and enc with no password, and a KeyManagerFactory of the platform default
     * algorithm is built from it. If either key is null, the empty array is returned unless a
     * check below raises an error, so the context then has no client keys.
     */
    private final KeyManager[] resolveKeyManagers(Properties info) throws PSQLException, NoSuchAlgorithmException {
        KeyManager[] keyManagers = new KeyManager[0];
        if (signKm != null && encKm != null) {
            try {
                PrivateKey signKey = this.signKm.getPrivateKey("signKey");
                PrivateKey encKey = this.encKm.getPrivateKey("encKey");
                // With a key missing, each LazyKeyManager's throwKeyManagerException runs first;
                // the cipher check follows only if neither throws.
                if (signKey == null || encKey == null) {
                    throwKeyManagerException();
                    // For this cipher a missing pair is a connection failure, rather than a
                    // connection made without client keys.
                    if ("ECDHE_SM4_SM3".equals(PGProperty.SSL_GM_CIPHER.get(info))) {
                        ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr(
                            "ECDHE_SM4_SM3 cipher needs mutual authentication, please make sure that sign cert/key "
                                + "and encrypt cert/key are configured correctly."), PSQLState.CONNECTION_FAILURE));
                    }
                } else {
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    // An empty store has to be loaded before setKeyEntry will accept entries.
                    ks.load(null);

                    ks.setKeyEntry("sign", signKey, null, this.signKm.getCertificateChain("signCert"));
                    ks.setKeyEntry("enc", encKey, null, this.encKm.getCertificateChain("encCert"));
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, null);
                    keyManagers = kmf.getKeyManagers();
                }
            } catch (CertificateException | UnrecoverableKeyException | IOException | KeyStoreException ex) {
                LOGGER.error("Failed to finish keystore processing.", ex);
                throw new PSQLException(GT.tr("Failed to finish keystore processing: {0}.", ex.getMessage()),
                    PSQLState.CONNECTION_FAILURE, ex);
            }
        }

        return keyManagers;
    }


    /**
     * Asks the signing manager first and then the encryption manager, so an exception from the
     * first stops the second call.
     */
    private final void throwKeyManagerException() throws PSQLException {
        if (this.signKm != null) {
            this.signKm.throwKeyManagerException();
        }
        if (this.encKm != null) {
            this.encKm.throwKeyManagerException();
        }
    }

}
