/*
 * Declares, with no implementation, a store addressed mostly by String alias and table name. It
 * covers storing and removing key entries, reading certificate chains, keys, secrets and
 * attributes, and defining and querying tables that yield CertificateInfo and HostKey values.
 */
package ValvoTo;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

interface SecureStore {

    public void storeKeyEntry(String alias, Certificate certificate, PrivateKey privateKey, String defaultPassword, Certificate[] certificateChain);
    public Certificate[] getCertificateChain(String alias);
    /**
     * defineTable takes a whole table description in one call; getTableInfo, getTableByName and
     * getColumns each take the table name as their first argument.
     */
    public void defineTable(String tableName, int hostSeqNumber, int columns, int rows, HostKey lineCommands, CertificateInfo tableConstraints, Vector identityFields, String dbName, int tabDefLine, String collation, String sprintChar);
    /**
     * execute takes a CertificateCallback and is the only method declared to throw Exception.
     */
    public void execute(CertificateCallback tableOperation) throws Exception;
    public void removeEntry(String alias);
    public CertificateInfo getTableInfo(String tableName);
    public CertificateInfo getEntryWithKey(String tableName, byte[] secretKey);
    public CertificateInfo getTableByName(String tableName, String aliaseName);
    public HostKey[] getColumns(String tableName);
    public X509Certificate getCertificate();
    public int getVersion();
    public String getAlias(String alias);
    public boolean containsAlias(String alias);
    public String getSecret(String alias);
    public PrivateKey getPrivateKey(String alias);
    public String encodeWithKey(String alias, byte[] sha1);
    public PublicKey getPublicKey(String alias, byte[] sha1);
    public void storeSecret(int SecretKeyEntry, byte[] encodedKey, String alias);
    public void save();
    public void setCertificate(X509Certificate certificate);
    public Hashtable getAttributes();

}
