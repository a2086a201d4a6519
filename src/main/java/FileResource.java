import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

/**
* @file FileResource.java
* @brief A file or folder of this machine's file system as a resource.
**/
final public class FileResource implements Resource {

    private File file ;  // the file

    public FileResource ( File file ) {
        this.file = file ;
    }

    public final String getParentUrl () {
        String parent = file.getParent () ;
        // getParent is null for the root and for a bare name; the empty string keeps getParentUrl
        // plus getName a usable URL.
        if ( parent == null ) return "" ;  // the root
        // Adds the '/' the interface requires: "/tmp" becomes "/tmp/", while the root "/" stays as
        // it is.
        return parent.endsWith ( "/" ) ? parent : parent + '/' ;
    }

    public final String getName () { return file.getName () + ( file.isDirectory () ? "/" : "" ) ; }

    /**
    * @return  the size of the storage the file lies on
    **/
    public final long getLength () { return file.getTotalSpace () ; }

    /**
    * @return  the space free on the storage the file lies on
    **/
    public final long getSpace () { return file.getUsableSpace () ; }

    public final long lastModified () { return file.lastModified () ; }

    public final void close () {
    }

    public final boolean isDirectory () { return file.isDirectory () ; }

    public final boolean exists () { return file.exists () ; }

    /**
    * @return  false when the file may not be written or is marked read-only
    **/
    public final boolean canWrite () throws IOException {
        // File.canWrite alone can be true for the superuser, and the owner write bit also reflects
        // setWritable(false). On a non-POSIX file system getPosixFilePermissions throws
        // UnsupportedOperationException.
        return file.canWrite () && Files.getPosixFilePermissions ( file.toPath () ).contains ( PosixFilePermission.OWNER_WRITE ) ;
    }

    public final void delete () throws IOException {
        // File.delete reports failure by returning false, so it is turned into an IOException; a
        // non-empty folder is not deleted.
        if ( !file.delete () ) throw new IOException ( "Not deleted: " + file ) ;
    }

    public final long getFileSize () { return file.length () ; }

    public final void createFile () throws IOException {
        // createNewFile returns false when the file exists, which is refused rather than reusing
        // the file.
        if ( !file.createNewFile () ) throw new IOException ( "File already exists: " + file ) ;
    }

    public final InputStream openInput () throws IOException {
        return new FileInputStream ( file ) ;
    }

    public final OutputStream openOutput () throws IOException {
        return new FileOutputStream ( file ) ;
    }

    public final OutputStream openOutputWithSize ( long size ) throws IOException {
        // The size is only a hint; the file grows as it is written.
        return openOutput () ;
    }

    public final void setLength ( long length ) throws IOException {
        // Lengthening leaves the content of the new bytes unspecified; shortening drops the tail.
        RandomAccessFile raf = new RandomAccessFile ( file , "rw" ) ;
        raf.setLength ( length ) ;
        raf.close () ;
    }

}
