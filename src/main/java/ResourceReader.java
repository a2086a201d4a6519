import java.io.IOException;
import java.io.InputStream;

/**
* @file ResourceReader.java
* @brief Reads the content of a resource with random access; the content is held in memory.
**/
final public class ResourceReader extends RandomAccessInput {

    private ByteStream data ;  // the content of the resource

    /**
    * Reads the content of a resource.
    * @param  resource  the resource to read
    * @throws  IOException  if the resource cannot be read
    **/
    public ResourceReader ( Resource resource ) throws IOException {
        // The whole content is read into memory at once; the resource stream is closed even when
        // reading fails.
        InputStream is = resource.openInput () ;
        try {
            data = new ByteStream ( is ) ;
        } finally {
            is.close () ;
        }
    }

    public final int available () { return data.available () ; }

    public final void close () { data.close () ; }

    public final int read () { return data.read () ; }

    public final int read ( byte[] b , int off , int len ) { return data.read ( b , off , len ) ; }

    /**
     * Seeking follows ByteStream, which clamps the position to between 0 and the length.
     */
    public final void seek ( int pos ) { data.seek ( pos ) ; }

    public final int getPosition () { return data.getPosition () ; }

    public final int getLength () { return data.getLength () ; }

}
