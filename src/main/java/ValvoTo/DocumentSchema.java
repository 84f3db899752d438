package ValvoTo;

/**
 * A schema seen as the message definitions it holds.
 */
interface DocumentSchema {
    int getMessageCount();

    MessageDefinition getMessage(int index);
}
