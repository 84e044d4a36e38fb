/*
 * Converts text to booleans, numbers and bytes, falling back to a caller default on bad input, and
 * computes a CRC-16 over a byte prefix.
 */
package myutils;

import com.hjq.toast.ToastUtils;

public class codec {
    
    
    public static boolean toBool(String s)
    {
        // s must be non-null; any text other than "true" in any case, after trimming, gives false.
        return Boolean.parseBoolean(s.trim());
    }
    public static double toDouble(String s, double defv)
    {
        // A null s throws inside the try and, like bad text, leaves defv returned unchanged.
        try{
            defv = Double.parseDouble(s.trim());
        }catch(Exception e)
        {
        }
        return defv;
    }
    
    public static int toInt(String s, int defv)
    {
        try{
            defv = Integer.parseInt(s.trim());
        }catch(Exception e) {
        }
        return defv;
    }
    
    public static int toInt(String s, int defv, String msg)
    {
        try {
            defv = Integer.parseInt(s.trim());
        }catch(Exception e) {
            ToastUtils.show(msg);
        }
        return defv;
    }
    
    public static byte[] toHexValue(String s)
    {
        byte[] b = s.getBytes();
        // Two characters make one byte; an odd last character is dropped and any non-hex character
        // counts as 0, so "1aG" gives {0x1A} and "FF" gives (byte) -1.
        byte[] r = new byte[b.length / 2];
        for(int i=2; i <= b.length; i+=2)
        {
            byte b1 = b[i-2];
            byte b2 = b[i-1];
            
            if( '0' <= b1 && b1 <= '9'       ) b1 = (byte) (b1 - '0' + 0);
            else if( 'A' <= b1 && b1 <= 'F'  ) b1 = (byte) (b1 - 'A' + 10);
            else if( 'a' <= b1 && b1 <= 'f'  ) b1 = (byte) (b1 - 'a' + 10);
            else                               b1 = 0;
            
            if( '0' <= b2 && b2 <= '9'       ) b2 = (byte) (b2 - '0' + 0);
            else if( 'A' <= b2 && b2 <= 'F'  ) b2 = (byte) (b2 - 'A' + 10);
            else if( 'a' <= b2 && b2 <= 'f'  ) b2 = (byte) (b2 - 'a' + 10);
            else                               b2 = 0;
            
            r[(i-2)/2] = (byte) (b1*16 + b2);
        }
        return r;
    }
    
    public static int crc16(byte[] data, int n)
    {
        // Starts at 0xFFFF, folds each of the first n bytes into the low bits and shifts right
        // eight times, XORing 0xA001 when a 1 drops out; {0x01} gives 0x807E. n must not exceed
        // data.length.
        int r = 0xFFFF;
        for(int i = 0; i < n; i++)
        {
            r = r^(data[i] & 0xFF);
            for(int j=0; j<8; j++)
            {
                if ((r&0x01) == 1)
                    r = (r >> 1)^0xA001;
                else
                    r = (r >> 1);
            }
        }
        return r;
    }
}
