package ValvoTo;

/** Where a seek in a result starts from. */
public enum SeekOrigin {
    BEGIN, CURRENT, END
}
