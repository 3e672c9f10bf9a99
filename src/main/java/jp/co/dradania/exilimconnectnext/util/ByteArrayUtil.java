/*
 * Formats byte arrays as hex text for logs and messages, writing one digit pair per byte.
 */
package jp.co.dradania.exilimconnectnext.util;

public class ByteArrayUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /*** Method *****************************************************************************************************************************************************/
    // Upper-case hex pairs separated by spaces, e.g. {0x01, (byte)0xAB} => "01 AB". null => "null".
    public static String getHexStringFromBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        // Three characters per byte cover two digits and one separator, which is one more than the
        // result needs.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // The shift sign-extends negative bytes, so the mask keeps only the high nibble:
            // (byte)0xAB shifts to -6, and -6 & 0x0F is 10, which picks 'A'.
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}
