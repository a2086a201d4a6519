import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* @file Resource.java
* @brief A file, folder or entry that can be read from or written to.
**/
public interface Resource {

    /**
    * @return  the URL of the folder holding the resource, ending with '/'
    **/
    public String getParentUrl () ;

    /**
    * @return  the name of the resource, ending with '/' for a folder
    **/
    public String getName () ;

    /**
    * @return  the size of the storage below the resource
    **/
    public long getLength () ;

    /**
    * @return  the space available on the storage below the resource
    **/
    public long getSpace () ;

    /**
    * @return  the modification time in milliseconds
    **/
    public long lastModified () ;

    public void close () throws IOException ;

    public boolean isDirectory () throws IOException ;

    public boolean exists () throws IOException ;

    public boolean canWrite () throws IOException ;

    public void delete () throws IOException ;

    /**
    * @return  the size of the content in bytes
    **/
    public long getFileSize () throws IOException ;

    /**
     * FileResource refuses an existing file, while CachedStream empties its content.
     */
    public void createFile () throws IOException ;

    public InputStream openInput () throws IOException ;

    /**
     * Both implementations here write from the start and drop the old content.
     */
    public OutputStream openOutput () throws IOException ;

    /**
    * @param  size  the size of the output
    **/
    public OutputStream openOutputWithSize ( long size ) throws IOException ;

    /**
     * Sets the content size in bytes, cutting or extending it.
     */
    public void setLength ( long length ) throws IOException ;

}
