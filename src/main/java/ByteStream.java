import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* @file ByteStream.java
* @brief This class represents a byte array as a stream.
**/

/**
* The {@code ByteStream} class represents a byte array as a stream. 
**/
final public class ByteStream extends RandomAccessInput {

    public byte[]  data = null ;   // byte array
    private int    position ;      // current position of read pointer
    private int    markPosition ;  // marked position

    /**
    * Constructs a {@code ByteStream} object
    * @param  is  input stream to read from
    * @throws  IOException  if the stream cannot be read
    **/
    public ByteStream ( InputStream is ) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream () ;
        byte[] tmp = new byte[8*1024] ;  // Input cache
        int got = 0 ;
        try {
            while ( ( got = is.read ( tmp ) ) > 0 ) bos.write ( tmp , 0 , got ) ;
            System.gc () ;
            // toByteArray makes a second full copy while the buffer is still held, so peak memory
            // is about twice the data size.
            data = bos.toByteArray () ;
            bos.close () ;
        } catch ( OutOfMemoryError ex ) {
            bos.close () ;
            // Running out of memory is reported as an IOException so callers handle it as a read
            // failure.
            throw new IOException ( "Consider this as \"OutOfMemoryError\"" ) ;
        }
        position = markPosition = 0 ;
    }

    /**
    * Constructs a {@code ByteStream} object with byte data provided.
    * @param  data  input byte array
    **/
    public ByteStream ( byte[] data ) {
        this.data = data ;
        position = markPosition = 0 ;
    }

    /**
    * Returns the number of bytes that can be read (or skipped over) from this 
    * input stream without blocking.
    * @return  the number of bytes left
    **/
    public final int available () {
        // With 100 bytes and position 30, 70 remain.
        return data.length - position ;
    }

    /**
    * Releases the array and calls garbage collector.
    **/
    public final void close () {
        data = null ;
        System.gc () ;
    }

    /**
    * Marks the current position in this input stream. A subsequent call to the reset method repositions this 
    * stream at the last marked position so that subsequent reads re-read the same bytes.
    * The read limit is ignored.
    **/
    public final void mark ( int limit ) {
        markPosition = position ;
    }

    /**
    * Reads the next byte of data from the input stream. The value byte is returned as an int in the range 0 to 255.
    * If no byte is available because the end of the stream has been reached, the value -1 is returned. 
    * @return  the next byte of data, or -1 if the end of the stream is reached
    **/
    public final int read () {
        // Masking turns the signed byte into 0 to 255, so byte -1 reads as 255 and only end of
        // data gives -1.
        return position >= data.length ? -1 : data[position++] & 0xFF ;
    }

    /**
    * Reads some number of bytes from the input stream and stores them into the buffer array b. 
    * The number of bytes actually read is returned as an integer.
    * If no byte is available because the stream is at end of file, the value {@code -1} is returned.
    * @param  b  the buffer into which the data is read.
    * @return  the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
    **/
    public final int read ( byte[] b ) {
        return read ( b , 0 , b.length ) ;
    }

    /**
    * See {@link #read(byte[])}.
    * @param  b  the buffer into which the data is read.
    * @param  off  the start offset of the data.
    * @param  len  the maximum number of bytes read.
    * @return  the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
    **/
    public final int read ( byte[] b , int off , int len ) {
        int left = available () ;
        // At the end -1 is returned whatever len is. Before the end, len 0 returns 0.
        if ( left <= 0 ) return -1 ;
        if ( len > left ) len = left ;  // Limit to stream size
        System.arraycopy ( data , position , b , off , len ) ;
        position += len ;
        return len ;
    }

    /**
    * Rewinds the read pointer to the mark position. The mark position 0 by default.
    **/
    public final void reset () {
        position = markPosition ;
    }

    /**
    * Skips over n bytes of data, at most up to the end of the stream.
    * The actual number of bytes skipped is returned.
    * @param  n  the number of bytes to be skipped.
    * @return  the actual number of bytes skipped.
    **/
    public final long skip ( long n ) {
        // The skip is capped at the bytes left, so position never passes the end.
        if ( n > available () ) n = available () ;
        position += n ;
        return n ;
    }

    /**
    * Seeks in the stream at a position, limited to the bounds of the data.
    * @param  pos  the new position.
    **/
    public final void seek ( int pos ) {
        if ( pos == position ) return ;
        // The position is clamped to the range 0 to length. With 10 bytes, seek(15) gives 10 and
        // seek(-3) gives 0.
        if ( pos < 0 ) {
            position = 0 ;
        } else if ( pos > data.length ) {
            position = data.length ;
        } else {
            position = pos ;
        }
    }

    /**
    * Returns the position within the stream. The value is absolute. Relative offsets have to be calculated by the client.
    * @return  the position
    **/
    public final int getPosition () {
        return position ;
    }

    /**
    * Gets the length of the stream.
    * @return  the length
    **/
    public final int getLength () {
        return data.length ;
    }

}
