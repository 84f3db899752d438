package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/** A library of named values; as a loader it also finds the libraries registered in it by id. */
class LibraryRegistry {
    private final Map<String, ResolvedValue> values = new HashMap<>();
    private final Map<String, LibraryRegistry> libraries = new HashMap<>();

    public void register(String libraryId, LibraryRegistry library) {
        libraries.put(libraryId, library);
    }

    public LibraryRegistry findLibrary(String libraryId) {
        return libraries.get(libraryId);
    }

    public void define(String name, int type, Object value) {
        values.put(name, new ResolvedValue(name, type, value));
    }

    /** The value of that name when its type is among allowedTypes, else null. */
    public ResolvedValue resolve(String name, int allowedTypes) {
        ResolvedValue v = values.get(name);
        return v != null && (v.type & allowedTypes) != 0 ? v : null;
    }
}
