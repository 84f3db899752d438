/*
 * Decimal type whose constructor sets precision arguments 10, 4, false and type code 3.
 */
package ValvoTo;

class NumericType extends DecimalTypeBase {
    public NumericType() {
        setPrecision(10, 4, false);

        typeCode = 3;
    }
}
