package ValvoTo;

import java.util.Vector;

/**
 * This class is used as the moderator between the parent resolver and the list of
 * imported resolver
 */
class ImportingResolver implements Resolver {
    /**
     * Tracks the imported library resolvers.
     */
    private Vector importedLibraries;

    /**
     * Tracks the parent resolver
     */
    private Resolver parentResolver;

    /**
     * Looks up the libraries imported using rsb:import.
     */
    private LibraryRegistry libraryLoader;

    /**
     * Keeps a list of import entries.  This list is used to resolve
     * fully qualified names with the specified alias.
     */
    private Vector importEntries = new Vector();

    /**
     * Creates a new resolver using the top level resolver.  This resolver will be
     * the resolver on which the manipulation is relative.
     */
    public ImportingResolver(Resolver parent, LibraryRegistry loader) {
        importedLibraries = new Vector();
        this.parentResolver = parent;
        this.libraryLoader = loader;
    }

    /**
     * Imports a library, optionally registering a namespace under an alias.
     */
    @Override
    public void addImport(String libraryId, String ns, String alias)
            throws SqlException {
        // look up the library
        LibraryRegistry library = libraryLoader.findLibrary(libraryId);
        if (library == null) {
            throw new SqlException("rsb:import", "Could not find the library '" + libraryId + "'.");
        }

        // track each library only once
        if (!importedLibraries.contains(library)) {
            // Each library is stored once, but every call that gives a namespace still adds an
            // import entry, so one alias can appear several times.
            importedLibraries.add(library);
        }

        // add the alias entry
        if ((alias == null)) {
            // A null alias becomes the empty string so the equals call in resolveQualified never
            // sees null.
            alias = "";
        }

        // add the import by prefix
        if (!TextUtil.isEmpty(ns)) {
            // Without a namespace, the library is searched only by unqualified name, never through
            // an alias.
            ImportEntry entry = new ImportEntry(alias, ns, library);
            importEntries.add(entry);
        }
    }

    /**
     * Attempts to resolve the name by all modules.
     */
    private ResolvedValue resolveImported(String name, int allowedTypes)
            throws SqlException {
        // keep trying to resolve names using the library until we have succeeded
        ResolvedValue value = null;
        // Libraries are searched in import order, and the first non-null result wins.
        for (int i = 0; i < importedLibraries.size(); i++) {
            LibraryRegistry library = (LibraryRegistry) importedLibraries.get(i);
            value = library.resolve(name, allowedTypes);
            if (value != null) {
                return value;
            }
        }
        return value;
    }

    /**
     * Resolves a name by its qualifier, then through the imported libraries,
     * then through the parent resolver.
     */
    @Override
    public ResolvedValue resolve(String name, int allowedTypes)
            throws SqlException {
        // first check if the entry has a namespace
        ResolvedValue value = null;

        // check if it has a namespace
        String prefix = "";
        String remainder = name;

        // check if there is a qualifier
        int pos = name.indexOf('.');
        // pos > 0 ignores a leading dot. Only the first dot splits, so a.b.c gives prefix a and
        // remainder b.c.
        if (pos > 0) {
            prefix = name.substring(0, pos);
            remainder = name.substring(pos + 1);
        }

        // attempt to resolve based on the prefix
        if (prefix != null) {
            // prefix is never null here. For an unqualified name it is the empty string, which
            // matches imports added without an alias.
            value = resolveQualified(prefix, remainder, allowedTypes);
        }

        // if we could not resolve it here, then we need to do the regular resolutions
        if (value == null) {
            // The full, unsplit name is used for the library search and for the parent lookup.
            value = resolveImported(name, allowedTypes);
        }

        // as a last step, if could not find it, then we need to lookup from within
        // the parent
        if (value == null) {
            // The parent is asked last, so names from imported libraries take precedence over it.
            value = parentResolver.resolve(name, allowedTypes);
        }
        return value;
    }

    /**
     * This function attempts to resolve a qualified name like java.File
     */
    private ResolvedValue resolveQualified(String prefix, String remainder,
                                           int allowedTypes)
            throws SqlException {
        // look for the import entries using the alias to find the library
        // and resolve the name
        for (int i = importEntries.size() - 1; i >= 0; i--) {
            // Entries are scanned newest first, so a later import under the same alias shadows an
            // earlier one when both resolve the name.
            ImportEntry entry = (ImportEntry) importEntries.get(i);
            if ((entry.alias).equals(prefix)) {
                // With alias j for namespace java, j.File is resolved as java.File.
                String qualified = entry.prefix + '.' + remainder;
                ResolvedValue value = entry.library.resolve(qualified, allowedTypes);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * An internal class which is used to keep an entry
     */
    class ImportEntry {
        /**
         * Qualified prefix.
         */
        public String alias;

        /**
         * Namespace
         */
        public String prefix;

        /**
         * Library
         */
        public LibraryRegistry library;

        /**
         * Create an import entry.
         */
        public ImportEntry(String alias, String ns, LibraryRegistry library) {
            this.alias = alias;
            this.prefix = ns;
            this.library = library;
        }
    }
}
