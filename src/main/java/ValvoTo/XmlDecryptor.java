/*
 * Component that decrypts encrypted XML. The decrypt method reads the input and collects
 * EncryptedData and EncryptedKey elements through a parser, loading each into an EncryptedItem. It
 * then hands both item lists, the key store and the optional context to a decryption engine before
 * writing output. Key name, RSA and MGF1 hash algorithms and OAEP parameters live in properties
 * that reset restores to defaults and that config can read or write by name, and events are
 * forwarded to the owner when it is an event sink.
 */
package ValvoTo;

import java.util.Vector;

public class XmlDecryptor extends XmlSecurityBase implements EventSink
  {
  private NodeCollection encryptedDataList = new NodeCollection();
  private NodeCollection encryptedKeyList = new NodeCollection();
  private KeyCollection keyStore = new KeyCollection();
  private StringProperty keyName = new StringProperty();
  private StringProperty encryptedKeyXPath = new StringProperty();
  private NodeCollection keyCache = new NodeCollection();
  private NodeCollection resultCache = new NodeCollection();
  private StringProperty loadedKeyInfo = new StringProperty();
  private StringProperty symmetricAlgorithm = new StringProperty();
  private StringProperty rsaHashAlgorithm = new StringProperty();
  private StringProperty mgf1HashAlgorithm = new StringProperty();
  private StringProperty oaepParams = new StringProperty();
  private boolean busy;
  private boolean active;
  private DecryptionContext context;
  private Vector pendingNodes = new Vector();
  private Vector pendingKeys = new Vector();
  private Vector encryptedDataResults = new Vector();
  private Vector encryptedKeyResults = new Vector();
  /**
   * Set only when the owner is an EventSink; while it is null, the fire methods drop their events.
   */
  private EventSink delegate = null;

public XmlDecryptor(Object owner, Object tall)
  {
  super(owner, tall);

  if (owner instanceof EventSink)
    delegate = (EventSink) owner;

  // A ComponentException from reset here is swallowed so it does not abort construction.
  try
    {
    active = false;
    reset();
    }
  catch(ComponentException px) { }
  }

public void fireError(int perc, String msg)
  {
  if(delegate != null) 
    delegate.fireError(perc, msg);
  }

public void fireLog(String s, int r, String s_r)
  {
  if(delegate != null) 
    delegate.fireLog(s, r, s_r);
  }  

public void fireStatus(String s)
  {
  if(delegate != null) 
    delegate.fireStatus(s);
  }

public void fireProgress(long t1, int t2, int r, boolean[] s)
  {
  if(delegate != null) 
    delegate.fireProgress(t1, t2, r, s);
  }
  
public void setContext(DecryptionContext tdl)
  {
  context = tdl;
  }
  
public void setSymmetricAlgorithm(String algo)
  {
  symmetricAlgorithm.set(algo);
  }
  
public void setKeyName(String name)
  {
  keyName.set(name);
  }
  
public String getKeyName()
  {
  return keyName.get();
  }

public void setRSAHashAlgorithm(String algo)
  {
  rsaHashAlgorithm.set(algo);
  }
  
public String getRSAHashAlgorithm()
  {
  return rsaHashAlgorithm.get();
  }

public String getMGF1HashAlgorithm()
  {
  return mgf1HashAlgorithm.get();
  }
  
public void setMGF1HashAlgorithm(String algo)
  {
  mgf1HashAlgorithm.set(algo);
  }

public String getOAEPParams()
  {
  return oaepParams.get();
  }
  
public void setOAEPParams(String tag)
  {
  oaepParams.set(tag);
  }

public void decrypt() throws ComponentException
  {
  log("Starting to decrypt XML.");

  prepare();

  try
    {
    // Input is read into the XML text only when an input source or input file is configured;
    // otherwise the current input XML is left as it is.
    if(inputSource != null || useInputFile)
      {
      StringProperty xml = new StringProperty();
      readInput(xml);
      setInputXml(xml.get());
      }

    reportProgress(0, 100, 0, 0);

    loadEncryptedElements();

    decryptData();

    reportProgress(0, 100, 100, 0);
    }
  finally
    {
    // The finally block writes the output and clears the input XML even when loading or decryption
    // throws.
    log("Finished decrypting XML.");
    
    writeOutput(getOutputPath());

    setInputXml("");
    }
  }

/**
 * Restores defaults: 3DES as the symmetric algorithm, SHA1 for both the RSA and MGF1 hashes, empty
 * OAEP parameters, no context, and empty lists, caches, key store and key settings.
 */
public void reset() throws ComponentException
  {
  super.reset();

  // Any collection or property found null is recreated first, so the clear and set calls below
  // cannot hit a null field.
  if(encryptedKeyList == null)
    encryptedKeyList = new NodeCollection();

  if(encryptedDataList == null)
    encryptedDataList = new NodeCollection();

  if(pendingNodes == null)
    pendingNodes = new Vector();

  if(pendingKeys == null)
    pendingKeys = new Vector();

  if(encryptedDataResults == null)
    encryptedDataResults = new Vector();

  if(encryptedKeyResults == null)
    encryptedKeyResults = new Vector();

  if(keyStore == null)
    keyStore = new KeyCollection();

  if(keyName == null)
    keyName = new StringProperty();

  if(keyCache == null)
    keyCache = new NodeCollection();

  if(resultCache == null)
    resultCache = new NodeCollection();

  if(encryptedKeyXPath == null)
    encryptedKeyXPath = new StringProperty();

  if(loadedKeyInfo == null)
    loadedKeyInfo = new StringProperty();

  if(symmetricAlgorithm == null)
    symmetricAlgorithm = new StringProperty();

  if(rsaHashAlgorithm == null)
    rsaHashAlgorithm = new StringProperty();

  if(mgf1HashAlgorithm == null)
    mgf1HashAlgorithm = new StringProperty();

  if(oaepParams == null)
    oaepParams = new StringProperty();

  context = null;

  busy = false;

  symmetricAlgorithm.set("3DES");

  encryptedKeyList.clear();
  encryptedDataList.clear();
  keyCache.clear();
  resultCache.clear();

  rsaHashAlgorithm.set("SHA1");
  mgf1HashAlgorithm.set("SHA1");
  oaepParams.clear();

  pendingNodes.clear();
  pendingKeys.clear();

  encryptedDataResults.clear();
  encryptedKeyResults.clear();

  keyStore.clear();
  keyName.clear();
  encryptedKeyXPath.clear();
  loadedKeyInfo.clear();

  ((EncodingOwner) this).setEncoding(2);
  }

private void loadEncryptedElements()
  {
  EncryptedElementParser skid = new EncryptedElementParser();

  setProgressLow(5);
  setProgressHigh(20);

  skid.setConfig(getConfig());
  skid.setOwner((ComponentOwner) this);

  // The parser fills both lists; at least one EncryptedData element is required, while the key
  // list may stay empty.
  skid.parse(encryptedDataList, encryptedKeyList);

  if(encryptedDataList.count() == 0)
    throw new ComponentException(609, "Required element \"<EncryptedData>\" is missing.");

  encryptedDataResults.clear();
  encryptedKeyResults.clear();

  setProgressLow(25);
  setProgressHigh(40);

  for (int i = 0; i < encryptedDataList.count(); i++)
    {
    EncryptedItem rt = new EncryptedItem();
    encryptedDataResults.add(rt);
    EncryptedItem yot = (EncryptedItem) encryptedDataResults.get(encryptedDataResults.size() - 1);
    // Progress within the 25 to 40 window grows by 15 over all items; with 3 items the steps are
    // 0, 5, 10 and 15. The count is nonzero here because an empty list has already thrown.
    int prog1 = 15 * i / encryptedDataList.count();
    int prog2 = 15 * (i + 1) / encryptedDataList.count();
    updateProgress(prog1, 0);
    // Data items are loaded with false here, and key items below with true.
    yot.load(encryptedDataList.item(i), false);
    updateProgress(prog2, 0);
    }

  setProgressLow(45);
  setProgressHigh(55);

  for (int i = 0; i < encryptedKeyList.count(); i++)
    {
    EncryptedItem rt = new EncryptedItem();
    encryptedKeyResults.add(rt);
    EncryptedItem yot = (EncryptedItem) encryptedKeyResults.get(encryptedKeyResults.size() - 1);
    // Key progress spreads 10 steps over the key count; an empty key list skips the loop, so no
    // division by zero occurs.
    int prog1 = 10 * i / encryptedKeyList.count();
    int prog2 = 10 * (i + 1) / encryptedKeyList.count();
    updateProgress(prog1, 0);
    yot.load(encryptedKeyList.item(i), true);
    updateProgress(prog2, 0);
    }
  }

private void decryptData()
  {
  DecryptionEngine odot = new DecryptionEngine();

  setProgressLow(60);
  setProgressHigh(95);

  setOutputPending(true);

  odot.setConfig(getConfig());
  odot.setOwner((ComponentOwner) this);

  // The context is null unless setContext was called after the last reset.
  odot.decrypt(this, encryptedDataResults, encryptedKeyResults, keyStore, context);
  }

/**
 * Handles named settings: a flag-only setting returns the current value, and any other stores the
 * setting's value and returns an empty string. Hash and OAEP settings accept an OAEP-prefixed
 * alias and use the raw value, and unrecognized names go to the base class.
 */
protected String config(ConfigSetting setting) throws ComponentException
  {
  if(setting.nameEquals("KeyName"))
    {
    if(setting.isFlagOnly())
      return getKeyName();
    else
      setKeyName(setting.getValue());
    }
  else if(setting.nameEquals("EncryptedKeyXPath"))
    {
    if(setting.isFlagOnly())
      return encryptedKeyXPath.get();
    else
      encryptedKeyXPath.set(setting.getValue());
    }
  else if(setting.nameEquals("RSAHashAlgorithm") || setting.nameEquals("OAEPRSAHashAlgorithm"))
    {
    if(setting.isFlagOnly())
      return "" + getRSAHashAlgorithm();
    else
      setRSAHashAlgorithm(setting.getRawValue());
    }
  else if(setting.nameEquals("MGF1HashAlgorithm") || setting.nameEquals("OAEPMGF1HashAlgorithm"))
    {
    if(setting.isFlagOnly())
      return "" + getMGF1HashAlgorithm();
    else
      setMGF1HashAlgorithm(setting.getRawValue());
    }
  else if(setting.nameEquals("OAEPParams"))
    {
    if(setting.isFlagOnly())
      return "" + getOAEPParams();
    else
      setOAEPParams(setting.getRawValue());
    }
  else
    return super.config(setting);

  return "";
  }
}
