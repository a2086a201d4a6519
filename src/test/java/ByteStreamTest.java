/*
 * Checks ByteStream built from an input stream and from an array: plain reads, mark and reset,
 * skip past the end, and seek held within the data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class ByteStreamTest {

    @Test
    public void readsSeeksAndSkipsWithinTheData () throws Exception {
        byte[] bytes = { 1 , 2 , 3 , -1 , 5 , 6 , 7 , 8 , 9 , 10 } ;
        ByteStream fromStream = new ByteStream ( new ByteArrayInputStream ( bytes ) ) ;
        assertEquals ( 10 , fromStream.getLength () ) ;
        assertArrayEquals ( bytes , fromStream.data ) ;

        ByteStream bs = new ByteStream ( bytes ) ;
        assertEquals ( 1 , bs.read () ) ;
        bs.mark ( 0 ) ;
        byte[] b = new byte[3] ;
        assertEquals ( 3 , bs.read ( b ) ) ;
        assertArrayEquals ( new byte[] { 2 , 3 , -1 } , b ) ;
        assertEquals ( 255 , b[2] & 0xFF ) ;
        bs.reset () ;
        assertEquals ( 1 , bs.getPosition () ) ;
        assertEquals ( 9 , bs.available () ) ;

        // From position 1 of 10 bytes only 9 remain, so skip(20) stops at 9.
        assertEquals ( 9 , bs.skip ( 20 ) ) ;
        assertEquals ( -1 , bs.read () ) ;
        // At the end even a zero-length read gives -1, not 0.
        assertEquals ( -1 , bs.read ( b , 0 , 0 ) ) ;

        // Seek clamps: 15 lands on the length 10, and -3 lands on 0.
        bs.seek ( 15 ) ;
        assertEquals ( 10 , bs.getPosition () ) ;
        bs.seek ( -3 ) ;
        assertEquals ( 0 , bs.getPosition () ) ;
        bs.seek ( 3 ) ;
        // Single-byte reads are unsigned, so the stored -1 comes back as 255.
        assertEquals ( 255 , bs.read () ) ;
        // From position 4, six bytes remain, taken as two reads of three.
        assertEquals ( 6 , bs.read ( b , 0 , 3 ) + bs.read ( b , 0 , 3 ) ) ;
        assertEquals ( 0 , bs.available () ) ;
    }

}
