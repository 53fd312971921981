package standin.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * Stand-in for KeyStore.getInstance("AndroidKeyStore") (test classpath only): the app's entries, made by the
 * stand-in's generators and kept in memory. Loading takes no stream; keys are not imported or written out.
 */
final class DeviceKeyStore extends KeyStoreSpi {
    private final Map<String, AndroidKeyStoreProvider.KeyEntry> entries;

    DeviceKeyStore(Map<String, AndroidKeyStoreProvider.KeyEntry> entries) {
        this.entries = entries;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) throw new IllegalArgumentException("The device key store loads without a stream");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        AndroidKeyStoreProvider.KeyEntry entry = entries.get(alias);
        return entry == null ? null : entry.key;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        AndroidKeyStoreProvider.KeyEntry entry = entries.get(alias);
        return entry == null ? null : entry.certificate;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // The device's store returns the date the entry was made; this stub always returns null.
        return null;
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(entries.keySet());
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        for (Map.Entry<String, AndroidKeyStoreProvider.KeyEntry> entry : entries.entrySet()) {
            if (certificate.equals(entry.getValue().certificate)) return entry.getKey();
        }
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // The device's store imports keys given with a KeyProtection through setEntry. In this
        // stub every import path ends in a KeyStoreException.
        throw new KeyStoreException("The stand-in makes its keys; it does not import them");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The stand-in makes its keys; it does not import them");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        // The device's store also keeps trusted certificate entries. This stub refuses them, so
        // engineIsCertificateEntry is always false.
        throw new KeyStoreException("The stand-in keeps no certificate entries");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The device key store is not written out");
    }
}
