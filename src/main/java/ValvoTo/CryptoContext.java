package ValvoTo;

/** Marks the object that owns a crypto component and hands it its settings. */
public interface CryptoContext {
}
