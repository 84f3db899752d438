/*
 * Yields terms of start + k*step, up to end, that no prime in a fixed table divides, one at a
 * time. The constructor fills the table and sieves a first window of at most 32768 terms.
 * nextCandidate returns unmarked terms in order, slides the window forward when it runs out, and
 * returns null once start passes end. step must be nonzero and share no factor with any table
 * prime, or building a window throws.
 */
package ValvoTo;

import java.math.BigInteger;

public class SieveCandidateGenerator {
   private BigInteger start;
   private BigInteger end;
   private BigInteger step;
   private int index;
   private int[] smallPrimes = new int[3511];
   private boolean[] sieve;

   public SieveCandidateGenerator(BigInteger start, BigInteger end, BigInteger step) throws CommandException {
      this.start = start;
      this.end = end;
      this.step = step;
      this.index = 0;
      this.initSmallPrimes();
      this.initSieve();
   }

   /**
    * Entry 0 holds 1, and the entries after it are odd primes from 3 up to 32719, found by trial
    * division.
    */
   void initSmallPrimes() {
      // trial division uses at most the first 54 entries
      int limit = 1;
      int count = 0;
      this.smallPrimes[count++] = 1;

      for(int candidate = 3; candidate <= 32719; candidate += 2) {
         int divisor = 1;

         while(divisor < limit && candidate % this.smallPrimes[divisor] != 0) {
            ++divisor;
         }

         // Dividing by entries 1 to 53, the primes up to 251, is enough because 251 squared is
         // 63001, above 32719.
         if (divisor == limit) {
            this.smallPrimes[count] = candidate;
            limit = 54 < count ? 54 : count;
            ++count;
         }
      }

   }

   public BigInteger nextCandidate() throws CommandException {
      int position;
      for(position = this.index; position < this.sieve.length && this.sieve[position]; ++position) {
         ;
      }

      if (position == this.sieve.length) {
         // Window used up: start moves by step times the window length, so step 2 with 32768
         // entries advances it by 65536.
         this.start = this.start.add(this.step.multiply((BigInteger.valueOf((long)this.sieve.length))));
         if (this.start.compareTo(this.end) > 0) {
            return null;
         } else {
            this.index = 0;
            this.initSieve();
            return this.nextCandidate();
         }
      } else {
         this.index = position + 1;
         // index is already one past the chosen entry, so index - 1 is its offset.
         BigInteger candidate = this.start.add(this.step.multiply(BigInteger.valueOf((long)(this.index - 1))));
         return candidate;
      }
   }

   void initSieve() throws CommandException {
      if (this.step.equals(BigInteger.ZERO)) {
         throw new CommandException("m_Step should not be ZERO.");
      } else {
         // Terms from start to end inclusive, capped at 32768; start 101, end 201 and step 2 give
         // 51.
         int size = this.end.subtract(this.start).divide(this.step).add(BigInteger.ONE).intValue();
         size = size < 32768 ? size : 32768;
         this.sieve = new boolean[size];

         for(int primeIndex = 0; primeIndex < 3511; ++primeIndex) {
            // For entry 0 (value 1), modInverse returns 0, so markComposites skips it; a step
            // sharing a factor with a table prime, such as 6 with 3, makes modInverse throw
            // ArithmeticException.
            BigInteger stepInverse = this.step.modInverse(BigInteger.valueOf((long)this.smallPrimes[primeIndex]));
            this.markComposites(this.sieve, this.smallPrimes[primeIndex], this.start, this.step, stepInverse.intValue());
         }

      }
   }

   void markComposites(boolean[] marks, int smallPrime, BigInteger base, BigInteger step, int stepInverse) {
      if (stepInverse > 0) {
         int remainder = base.mod(BigInteger.valueOf((long)smallPrime)).intValue();
         // First offset k with base + k*step divisible by smallPrime: for base 101, step 2 and
         // prime 3, 101 mod 3 = 2, the inverse of 2 is 2, (3-2)*2 mod 3 = 2, and 101 + 4 = 105; a
         // remainder of 0 gives offset 0.
         int position = (smallPrime - remainder) * stepInverse % smallPrime;
         // keep the small prime itself when it is one of the candidates
         int words = (base.bitLength() + 32 - 1) / 32;
         // One word or fewer means base fits in 32 bits, the only case where a term can equal a
         // table prime.
         if (words <= 1) {
            int value = base.add(step.multiply(BigInteger.valueOf((long)position))).intValue();
            if (value == smallPrime) {
               position += smallPrime;
            }
         }

         for(int mark = position; mark < this.sieve.length; mark += smallPrime) {
            marks[mark] = true;
         }
      }

   }
}
