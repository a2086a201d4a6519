import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* @file ContainerEntry.java
* @brief Implements an entry in an archive (eg zip), the archive is treated as a directory tree and can be read from or written to
**/
final public class ContainerEntry implements Resource {

    private Resource          parent ;          // the archive or file system below the container entry
    private EntryContainer    container ;       // the container that implements the entry
    public  EntryNode         entry ;           // the entry represented by this object
    private int               openMode ;        // mode 1 opens the input without loading the entry first
    private String            urlPrefix ;       // the start of the URL for the whole path to the entry
    private String            parentPath ;      // the parent URL path within the container
    private String            name ;            // the name of this entry
    public boolean          directory ;       // true if this entry is a directory

    /**
    * Constructs a ContainerEntry object
    **/
    public ContainerEntry( Resource parent , EntryContainer container , String fullName , int openMode ) {
        this.parent = parent ;
        this.container = container ;
        this.openMode = openMode ;

        // Separate container name and full path into path prefix and entry name
        urlPrefix = parent.getParentUrl () + parent.getName () + '/' ;
        // Searching from length minus 2 skips a trailing slash, so a directory keeps it in its
        // name. For "a/b/c.txt" split is 4, giving "a/b/" and "c.txt". For "a/b/" split is 2,
        // giving "a/" and "b/". With no slash, split is 0 and the whole string is the name.
        int split = fullName.lastIndexOf ( '/' , fullName.length () - 2 ) + 1 ;
        parentPath = fullName.substring ( 0 , split ) ;
        name = fullName.substring ( split ) ;

        // Find the entry
        entry = container.findEntry ( fullName ) ;
        // An entry the container does not hold yet gets a virtual node. Virtual nodes have no
        // stored data to copy when loaded, and no storage to remove or move.
        if ( entry == null ) {
            entry = new EntryNode ( parentPath + name ) ;
            entry.virtual = true ;
        }
        // An empty name is the container root, which counts as a directory.
        directory = name.endsWith ( "/" ) || ( name.length () == 0 );
    }

    public final void close () {
    }

    // **************** General treatement ****************

    /**
    * Returns the length of the parent resource.
    * @return  length of the parent resource
    **/
    public final long getLength () { return parent.getLength () ; }

    // **************** Entry reading ****************

    public final boolean canRead () {
        return true ;
    }

    // **************** Entry writing ****************

    public final boolean canWrite () {
        return !container.isReadOnly () ;  // It is not true always
    }

    /**
    * @throws IOException  when the entry already exists or is a directory
    **/
    public final void createFile () {
        try {
            // The entry is added to the entry map and given an empty store before its path goes
            // into the directory tree. Until that tree update, exists() keeps returning false.
            if ( exists () || directory ) throw new IOException ( "Entry already exists or is a directory" ) ;
            container.changed = true ;
            container.loadEntry ( entry ) ;
            container.addToTree ( entry.getPath () ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    public final void delete () {
        try {
            if ( !exists () ) throw new IOException ( "Entry does not exist" ) ;
            if ( directory ) {
                // Only an empty directory may be deleted.
                Enumeration en = container.listDirectory ( parentPath + name ) ;
                if ( en.hasMoreElements () ) throw new IOException ( "Directory is not empty" ) ;
            }
            // A loaded entry has a separate store. It is evicted from the file system cache before
            // being deleted and closed.
            if ( entry.resource != null ) {
                FileSystem.evict ( entry.resource.getParentUrl () + entry.resource.getName () ) ;
                entry.resource.delete () ;
                entry.resource.close () ;
            }
            container.changed = true ;
            // removeEntry returns false when the path is neither in the entry map nor, for a
            // directory, in the tree, or when the directory still has children.
            if ( !container.removeEntry ( entry ) ) throw new IOException ( "Entry not deleted or not found" ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    /**
    * The size of the sub tree of the given directory entry.
    * @return  size in bytes
    **/
    public final long getTotalSize ( boolean recursive ) {
        try {
            if ( !directory ) throw new IOException ( "Entry is a file" ) ;
            return container.totalSize ( parentPath + name , recursive ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    public final boolean exists () {
        // Each tree level is keyed by "segment/" for directories. For "a/b.txt" the walk takes key
        // "a/", then checks "b.txt" in that node. For "a/b/" the remainder becomes empty after
        // "b/", so it exists. The empty root path always exists.
        if ( entry.getPath ().length () > 0 ) {
            String path = entry.getPath () ;
            Hashtable node = container.directoryTree ; // Start in the root directory
            for ( int slash = 0 ; ( slash = path.indexOf ( '/' ) + 1 ) > 0 ; ) {
                node = (Hashtable)node.get ( path.substring ( 0 , slash ) ) ;
                if ( node == null ) return false ;
                if ( ( path = path.substring ( slash ) ).length () == 0 ) return true ;
            }
            return node.containsKey ( path ) ;
        }
        return true ;
    }

    /**
    * @throws IOException  when the entry is a directory
    **/
    public final long getFileSize () {
        try {
            if ( directory ) throw new IOException ( "Entry is a directory" ) ;
            if ( entry.resource != null ) return entry.resource.getFileSize () ;
            // A negative size means the size is unknown. The entry is loaded so its store can
            // report the real length.
            if ( entry.getSize () < 0 ) {
                container.loadEntry ( entry ) ;
                return entry.resource.getFileSize () ;
            }
            return entry.getSize () ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    public final String getName () { return name ; }

    public final String getParentUrl () { return urlPrefix + parentPath ; }

    public final String getFileUrl () { return "file://" + urlPrefix + parentPath + name ; }

    public final boolean isDirectory () { return directory ; }

    public final boolean isHidden () { return false ; }

    /**
    * Returns the modification time of the entry, or the last modified value of the archive when the entry has none.
    * @return  time in milliseconds
    **/
    public final long lastModified () {
        long ms ;
        // A negative entry time means none was recorded, so the archive's own time is used.
        if ( ( ms = entry.getModifiedTime () ) >= 0 ) return ms ;
        return parent.lastModified () ;
    }

    /**
    * Returns an enumeration of all entries in this directory. Each entry is a string specifying the name of the entry. 
    * Directories have a '/' at the end. The entries are not in any particular order.
    * @return  an Enumeration object of {@link java.lang.String} objects that represent all entries in this directory
    * @throws IOException  when the entry does not exist or is a file
    **/
    public final Enumeration list () {
        try {
            if ( !exists () || !directory ) throw new IOException ( "Entry does not exist or is a file" ) ;
            return container.listDirectory ( parentPath + name ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    /**
    * Returns an enumeration with all entries in this directory. Each entry is a string specifying the name of the entry. 
    * Directories have a '/' at the end.
    * The filter and case sensitivity are ignored.
    * The directory is not listed recursively.
    * The entries are not in any particular order.
    * @param filter  the filter string
    * @param caseSens  true if case sensitive
    * @return  an Enumeration object of {@link java.lang.String} objects that represent all entries in this directory
    **/
    public final Enumeration listFiltered ( String filter , boolean caseSens ) {
        // The filter and case flag are not used. The names are copied into a separate Vector, so
        // the result does not depend on the tree afterwards.
        Enumeration e = list () ;
        Vector ev = new Vector () ;
        while ( e.hasMoreElements () ) {
            ev.addElement ( e.nextElement () ) ;
        }
        return ev.elements () ;
    }

    /**
    * @throws IOException  when the entry already exists or is a file
    **/
    public final void mkdir () {
        try {
            if ( exists () || !directory ) throw new IOException ( "Entry already exists or is a file" ) ;
            container.changed = true ;
            // A directory exists only in the tree; no node is added to the entry map.
            container.addToTree ( entry.getPath () ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    /**
    * Open a {@link java.io.DataInputStream DataInputStream}.
    * @return  a typed stream for reading data
    **/
    public final DataInputStream openDataInput () {
        return new DataInputStream ( openInput () ) ;
    }

    /**
    * Open a {@link java.io.DataOutputStream DataOutputStream}.
    * @return  a typed stream for writing data
    **/
    public final DataOutputStream openDataOutput () {
        return new DataOutputStream ( openOutput () ) ;
    }

    /**
    * Open an {@link java.io.InputStream InputStream}.
    * @return  the stream for reading data
    * @throws IOException  when the stream cannot be opened
    **/
    public final InputStream openInput () {
        try {
            if ( !exists () || directory ) throw new IOException ( "Entry does not exist or is a directory" ) ;
            // Mode 1 streams straight from the container unless the entry already has a store. Any
            // other mode copies the entry into a store first and reads from that.
            if ( openMode != 1 ) container.loadEntry ( entry ) ;
            if ( entry.resource != null ) return entry.resource.openInput () ;
            return container.openStream ( entry ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    /**
    * Open an {@link java.io.OutputStream OutputStream}.
    * @return  the stream for writing data
    * @throws IOException  when the stream cannot be opened
    **/
    public final OutputStream openOutput () {
        try {
            if ( !exists () || directory ) throw new IOException ( "Entry does not exist or is a directory" ) ;
            container.changed = true ;
            // Writes go to the entry's store. closeArchive copies the store back into the
            // container.
            container.loadEntry ( entry ) ;
            return entry.resource.openOutput () ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    /**
    * Open an {@link java.io.OutputStream OutputStream}.
    * @param  size  the size of the output
    * @return  the stream for writing data
    * @throws IOException  when the stream cannot be opened
    **/
    public final OutputStream openOutputWithSize ( long size ) {
        try {
            if ( !exists () || directory ) throw new IOException ( "Entry does not exist or is a directory" ) ;
            container.changed = true ;
            container.loadEntry ( entry ) ;
            return entry.resource.openOutputWithSize ( size ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    /**
    * Renames this entry with the specified name. Even directories with all entries can be renamed.
    * @param  dest  the name of the new entry
    * @return  true if renamed
    **/
    public final boolean renameTo ( String dest ) {
        // dest is taken relative to the current parent path. A directory moves every entry under
        // its path prefix. This method always returns true.
        if ( directory )
            container.renameTree ( entry.getPath () , parentPath + dest ) ;
        else
            container.moveEntry ( entry , parentPath + dest ) ;
        return true ;
    }

    // **************** Attribute treatement ****************

    public final void setReadable ( boolean enable ) {
    }

    public final void setWritable ( boolean enable ) {
    }

    public final void setExecutable ( boolean enable ) {
    }

    /**
    * Returns the space of the parent resource.
    * @return  the available space (not accurate)
    **/
    public final long getSpace ()  { return parent.getSpace () ; }

    /**
    * @throws IOException  when the entry does not exist or is a directory
    **/
    public final void setLength ( long length ) {
        try {
            if ( !exists () || directory ) throw new IOException ( "Entry does not exist or is a directory" ) ;
            container.changed = true ;
            container.loadEntry ( entry ) ;
            entry.resource.setLength ( length ) ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings ( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow ( Throwable thrown ) throws T {
        // T is inferred as an unchecked type, so checked exceptions pass through without being
        // declared. The RuntimeException return type lets callers write "throw sneakyThrow(ex)",
        // so the compiler sees the branch end.
        throw (T) thrown ;
    }

}
