import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
* @file CachedStream.java
* @brief A resource held in memory, the store of a loaded entry when {@link EntryContainer#streamCacheMode} is 1.
**/
final public class CachedStream implements Resource {

    private String  parentUrl ;   // the folder the resource counts as lying in
    private int     blockSize ;   // the memory grows by whole blocks
    private byte[]  data ;        // the content, null when deleted
    private int     length ;      // the length of the content
    private long    modified ;    // time of the last write

    /**
    * Constructs an empty CachedStream.
    * @param  parentUrl  the folder the resource counts as lying in
    * @param  size  the expected size, -1 when unknown
    * @param  blockSize  the memory grows by blocks of this size
    **/
    public CachedStream ( String parentUrl , long size , int blockSize ) {
        this.parentUrl = parentUrl ;
        this.blockSize = blockSize ;
        // A size of -1 or 0 starts with an empty array; the first write grows it.
        data = new byte[ size > 0 ? (int)size : 0 ] ;
        modified = System.currentTimeMillis () ;
    }

    // Makes room for size bytes
    private void ensureCapacity ( long size ) {
        if ( size <= data.length ) return ;
        // Rounds up to whole blocks: size 5000 with blockSize 4096 gives 8192.
        long blocks = ( size + blockSize - 1 ) / blockSize * blockSize ;
        // Taking at least double the current array keeps repeated small writes from copying the
        // data each time.
        data = Arrays.copyOf ( data , (int)Math.max ( blocks , 2L * data.length ) ) ;
    }

    public final String getParentUrl () { return parentUrl ; }

    public final String getName () { return "cache" + Integer.toHexString ( System.identityHashCode ( this ) ) ; }

    /**
    * @return  the memory the store may use
    **/
    public final long getLength () { return Runtime.getRuntime ().maxMemory () ; }

    /**
    * @return  the memory free
    **/
    public final long getSpace () { return Runtime.getRuntime ().freeMemory () ; }

    public final long lastModified () { return modified ; }

    public final void close () {
    }

    public final boolean isDirectory () { return false ; }

    public final boolean exists () { return data != null ; }

    public final boolean canWrite () { return true ; }

    public final void delete () {
        // After delete, exists is false until createFile makes an empty content again.
        data = null ;
        length = 0 ;
    }

    public final long getFileSize () { return length ; }

    public final void createFile () {
        data = new byte[0] ;
        length = 0 ;
    }

    public final InputStream openInput () {
        // Copies only the first length bytes, so a reader never sees spare capacity and later
        // writes do not change what it reads.
        return new ByteStream ( Arrays.copyOf ( data , length ) ) ;
    }

    public final OutputStream openOutput () {
        return openOutputWithSize ( 0 ) ;
    }

    /**
    * Opens the store for writing from the start.
    * @param  size  the size of the output, room for it is made at once
    * @return  the stream for writing data
    **/
    public final OutputStream openOutputWithSize ( long size ) {
        ensureCapacity ( size ) ;
        // Writing always starts at offset 0; old content past what is written is dropped.
        length = 0 ;
        modified = System.currentTimeMillis () ;
        return new OutputStream () {
            public void write ( int b ) {
                write ( new byte[] { (byte)b } , 0 , 1 ) ;
            }
            public void write ( byte[] b , int off , int len ) {
                // The sum is taken as long so that length plus len cannot overflow int.
                ensureCapacity ( (long)length + len ) ;
                System.arraycopy ( b , off , data , length , len ) ;
                length += len ;
            }
        } ;
    }

    public final void setLength ( long newLength ) {
        ensureCapacity ( newLength ) ;
        // Bytes past length may still hold old content from before a shorter write or a
        // truncation, so growth clears them to zero.
        if ( newLength > length ) Arrays.fill ( data , length , (int)newLength , (byte)0 ) ;
        length = (int)newLength ;
    }

}
