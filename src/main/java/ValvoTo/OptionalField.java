package ValvoTo;

/**
 * Optional context-tagged part of a certificate (issuer or subject unique id, extensions), kept
 * raw; its owner sets the tag and whether it is present.
 */
class OptionalField extends Element {
}
