package ValvoTo;

/** Something that can tell whether its connection to the server is open. */
interface ConnectionCheck {
    boolean isOpen();
}
