package ValvoTo;

/**
 * Version number of a certificate, the INTEGER inside its [0] tag (0 is v1, 2 is v3).
 */
class TaggedValue extends SignedIntValue {
}
