package ValvoTo;

/**
 * Version of an RSAPrivateKey (0: two primes, 1: multi-prime).
 */
class FlagsElement extends SignedIntValue {
}
