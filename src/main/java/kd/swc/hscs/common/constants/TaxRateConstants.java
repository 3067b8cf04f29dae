/*
 * Keys of the individual income tax bands (band zero to band seven) in the tax rate tables.
 */
package kd.swc.hscs.common.constants;

public class TaxRateConstants {

    public static final Integer TAX_BAND_ZERO = 0;
    public static final Integer TAX_BAND_ONE = 1;
    public static final Integer TAX_BAND_TWO = 2;
    public static final Integer TAX_BAND_THREE = 3;
    public static final Integer TAX_BAND_FOUR = 4;
    public static final Integer TAX_BAND_FIVE = 5;
    public static final Integer TAX_BAND_SIX = 6;
    public static final Integer TAX_BAND_SEVEN = 7;

    private TaxRateConstants() {
    }
}
