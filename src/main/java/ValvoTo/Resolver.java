package ValvoTo;

/** Resolves names (of the types allowed by a bit mask) to values, and takes library imports. */
interface Resolver {
    void addImport(String libraryId, String ns, String alias) throws SqlException;

    ResolvedValue resolve(String name, int allowedTypes) throws SqlException;
}
