import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* @file EntryContainer.java
* @brief Implements the common functionality of entry containers such as archives and disk images, which can be treated as directory trees
**/
abstract public class EntryContainer extends ContainerBase {

    protected  Resource           resource ;          // zip archive or disk image
    protected  RandomAccessInput  archiveData ;       // reader for the container resource
    private    boolean            closed ;            // true when archive is closed
    protected  boolean            unchanged ;         // true while the container content is unchanged
    protected  boolean            changed ;           // true if archive has changed
    protected  Hashtable          entries ;           // Hashtable of EntryNode objects
    Hashtable          directoryTree ;     // Container entry directory tree (package visible for ContainerEntry)
    public static int             streamCacheMode ;   // 1 stores loaded entries in memory

    /**
    * Opens the archive for reading the entries
    * @param  name  the name of the archive
    **/
    public final void open( String name ) {
        try {
            // A leading slash is removed before resolving, so "/x.zip" and "x.zip" resolve alike.
            if ( name.startsWith ( "/" ) ) name = name.substring ( 1 ) ;
            resource = FileSystem.resolve ( null , name ) ;
            // The resource is closed before each failure so it is not left open.
            if ( resource.isDirectory () ) {
                resource.close () ;
                throw new IOException ( "Not a file: " + resource.getParentUrl () + resource.getName () ) ;
            }
            if ( !resource.exists () ) {
                resource.close () ;
                throw new IOException ( "File does not exist: " + resource.getParentUrl () + resource.getName ()  ) ;
            }
            archiveData = new ResourceReader ( resource ) ;
            // An empty file gets an empty entry map, so loadEntries never runs for it. Setting
            // unchanged to false makes closeArchive write the new archive even with no entries added.
            if ( archiveData.getLength () == 0 ) { // New archive
                entries = new Hashtable () ;
                unchanged = false ; // a new archive has to be written
            } else {
                // Existing archives keep a null entry map until first use; ensureLoaded then fills
                // it.
                unchanged = true ;
            }
            directoryTree = new Hashtable () ;
        } catch ( Throwable ex ) {
            throw sneakyThrow ( ex ) ;
        }
    }

    /**
    * Returns an container entry for an entry node
    * @param  entryName  the name of the entry
    * @param  openMode  the open mode
    * @return  the named entry
    **/
    public final Resource getEntry ( String entryName , int openMode ) {
        checkOpen () ;
        // The ContainerEntry constructor calls findEntry, which needs the entries loaded.
        ensureLoaded () ;
        return new ContainerEntry ( resource , this , entryName , openMode) ;
    }

    protected final void checkOpen () {
        if ( closed ) throw new IllegalStateException ( "Container is closed" ) ;
    }

    /**
    * @return true if the container (file) is readonly
    **/
    public final boolean isReadOnly () {
        checkOpen () ;
        try {
            // A missing resource counts as read-only.
            return resource == null || !resource.canWrite () ;
        } catch ( Throwable ex ) {
            // An IOException from canWrite is treated as read-only; any other throwable
            // propagates.
            if ( !( ex instanceof IOException ) ) throw sneakyThrow ( ex ) ;
        }
        return true ;
    }

    /**
    * @throws IOException when read only
    **/
    protected final void checkWritable () {
        if ( isReadOnly () ) throw sneakyThrow ( new IOException ( "Container is read only" ) ) ;
    }

    /**
    * If not opened before then open it and read the entries
    **/
    private void ensureLoaded () {
        if ( entries == null ) loadEntries () ;
    }

    // Load entry map, implemented by the concrete containers
    protected abstract void loadEntries () ;

    // **************** Node (directory) management ****************

    /**
    * Removes the entry from the archive and adapts the tree.
    * Does not remove the data for the resource this entry is loaded.
    * @param  entry the entry to delete
    * @return true if deleted
    * @throws IOException
    * @see  #moveEntry
    **/
    public final boolean removeEntry ( EntryNode entry ) throws IOException {
        if ( entry == null ) return false ;
        checkWritable () ;
        ensureLoaded () ;

        if ( entry.getPath ().endsWith ( "/" ) ) {
            Enumeration en = listDirectory ( entry.getPath () ) ;
            // A directory that still has children is not removed, and false is returned.
            if ( en != null && en.hasMoreElements () ) return false ; // Not empty
        }

        if ( !entries.containsKey ( entry.getPath () ) && findEntry ( entry.getPath () ) == null ) return false ; // Not found

        // Remove from storage, but not "virtually" loaded entries
        if ( !entry.virtual ) {
            // Virtual entries have nothing in storage. Only a real removal marks the container as
            // needing a flush.
            removeFromStorage ( entry ) ;
            unchanged = false ; // entry changed or deleted
        }
        entries.remove ( entry.getPath () ) ;
        TreeUtil.removeNode ( directoryTree , entry.getPath () ) ;
        return true ;
    }

    /**
    * Renames a whole tree
    * @param  oldPath  the old path prefix
    * @param  newPath  the new path prefix
    * @throws IOException
    **/
    public final void renameTree ( String oldPath , String newPath ) {
        checkWritable () ;
        ensureLoaded () ;
        Enumeration e = entries.elements () ;
        int oldLen = oldPath.length () ;
        while ( e.hasMoreElements () ) {
            EntryNode entry = (EntryNode)e.nextElement () ;
            String path = entry.getPath () ;
            // The new path keeps the part after the old prefix. With old "a/" and new "x/",
            // "a/f.txt" becomes "x/f.txt".
            if ( path.startsWith ( oldPath ) ) {
                moveEntry ( entry , newPath + path.substring ( oldLen ) ) ;
            }
        }
        TreeUtil.removeNode ( directoryTree , oldPath ) ;
        addToTree ( newPath ) ;
    }

    /**
    * Moves an entry. The stream is not copied, only when not virtually loaded the archive is manipulated.
    * @param  entry the entry to move
    * @param  newPath the new path
    * @return true when the operation went well
    * @throws IOException
    **/
    public final boolean moveEntry ( EntryNode entry , String newPath ) {  // internally used
        String oldPath = entry.getPath () ;
        // A virtual entry only needs its path changed. Stored entries are also moved in storage
        // and force a flush.
        if ( !entry.virtual ) {
            checkWritable () ;
            ensureLoaded () ;
            moveInStorage ( entry , newPath ) ;
            unchanged = false ; // entry changed
        } else
            entry.setPath ( newPath ) ;
        changed = true ;
        // Both the tree and the map are re-keyed, so lookups by the new path succeed.
        TreeUtil.removeNode ( directoryTree , oldPath ) ;
        TreeUtil.touchNode ( directoryTree , newPath ) ;
        entries.remove ( oldPath ) ;
        entries.put ( newPath , entry ) ;
        return true ;
    }

    protected abstract EntryNode newEntry ( RandomAccessInput is , String name , long modified , ProgressMonitor mon ) throws IOException ;

    protected abstract void removeFromStorage ( EntryNode entry ) throws IOException ;

    protected abstract void moveInStorage ( EntryNode node , String newPath ) ;

    /**
    * Corrects all offsets of the entries
    * @param from  starting offset
    * @param shift  shift value, can be negative
    **/
    public final void shiftOffsets ( int from , int shift ) {
        Enumeration  e = getEntries () ;
        while ( e.hasMoreElements () ) {
            EntryNode en = (EntryNode)e.nextElement () ;
            // Only offsets strictly greater than from move. With from 100 and shift -20, 150
            // becomes 130 and 100 stays.
            if ( en.offset > from ) en.offset += shift ;
        }
    }

    // Flush the container and write to the file, implemented by the concrete containers
    public abstract void flush () throws IOException ;

    /**
    * Close and flush the container.
    * Unchanged containers are not written to the resource.
    **/
    public final void closeArchive () throws IOException {
        ensureLoaded () ;
        for ( Enumeration e = entries.elements () ; e.hasMoreElements () ; ) {
            // Loop over all entries
            EntryNode en = (EntryNode)e.nextElement () ;
            // Each loaded entry is written back by removing the old entry and adding a new one
            // built from its store. The store is then discarded.
            if ( en.resource != null ) { // Entry loaded?
                ProgressMonitor mon = ProgressRegistry.monitor ; // Copy intermediate file to entry
                checkWritable () ;
                ensureLoaded () ;
                removeEntry ( en ) ;
                RandomAccessInput is = new ResourceReader ( en.resource ) ; // Enable input stream for copy action
                String path = en.getPath () ;
                // Add entry
                // A time of -1 means now, so written-back entries get the current time.
                long time = -1 ;
                checkWritable () ;
                ensureLoaded () ;
                if ( findEntry ( path ) == null ) {
                    if ( mon != null ) {
                        mon.beginTask ( StringTable.get ( 853 ) , path ) ;
                        mon.setProgress ( 0 ) ;
                        mon.setTotal ( is.getLength () ) ;
                        mon.update () ;
                    }
                    if ( time < 0 ) time = System.currentTimeMillis () ;
                    entries.put ( path , newEntry ( is , path , time , mon ) ) ;
                    addToTree ( path ) ;
                    unchanged = false ; // new entries has been created
                }
                // Cleanup
                FileSystem.evict ( en.resource.getParentUrl () + en.resource.getName () ) ;
                en.resource.delete () ;
                en.resource.close () ;
            }
        }

        // Change container if changes has been made
        if ( changed ) unchanged = false ;
        if ( !unchanged ) flush () ;
        ResourceCache.instance.clear () ;
        // Marking closed makes later checkOpen calls fail. Entries and tree are dropped with it.
        closed = true ;
        entries = null ;
        directoryTree = null ;
        // Cleanup archive data
        if ( archiveData != null ) {
            archiveData.close () ;
            archiveData = null ;
        }
        // Cleanup resource
        if ( resource != null ) {
            resource.close () ;
            resource = null ;
        }
    }

    // **************** Node handling **************

    /**
    * Returns the entries
    * @return  an Enumeration object of EntryNode objects
    **/
    public final Enumeration getEntries () {
        checkOpen () ;
        ensureLoaded () ;
        return entries.elements () ;
    }

    /**
    * Returns the named entry if available otherwise null.
    * @param  path  the path to the entry (ending with '/' indicates a directory)
    * @return  the entry
    **/
    public final EntryNode findEntry ( String path ) {
        // A directory path gives a fresh node when the tree contains it, and null otherwise. File
        // paths come from the entry map.
        if ( path.endsWith ( "/" ) ) {
            Enumeration en = listDirectory ( path ) ;
            return en != null ? new EntryNode ( path ) : null ;
        } else {
            checkOpen () ;
            ensureLoaded () ;
            return (EntryNode)entries.get ( path ) ;
        }
    }

    /**
    * Can only be used to request the decompressed stream of the entry in uncompressed or compressed formats.
    * @param  en  the entry which data is to stream
    * @return  a decompressed data stream
    * @throws IOException
    **/
    public abstract InputStream openStream ( EntryNode en ) throws IOException ;

    /**
    * Returns the number of entries of the container.
    **/
    public final int getEntryCount () {
        checkOpen () ;
        ensureLoaded () ;
        return entries.size () ;
    }

    /**
    * Returns all file sizes by adding the entry file length of the directory tree.
    * @param  path  the path to the entry
    * @param  recursive  counts the files in subdirectories
    * @return  the total size
    **/
    public final long totalSize ( String path , boolean recursive ) {
        long size = 0 ;

        Enumeration e = listDirectory ( path ) ;
        // A path that is not in the tree has no files, so its total is 0.
        while ( e != null && e.hasMoreElements () ) {
            String name = (String)e.nextElement () ;
            // Names ending in '/' are subdirectories. For "a/" holding "x.txt" of 10 bytes and
            // "sub/" totalling 5, the result is 15 when recursive and 10 when not.
            if ( name.endsWith ( "/" ) ) {
                if ( recursive ) size += totalSize ( path + name , true ) ;
            } else
                size += ( (EntryNode)entries.get ( path + name ) ).getSize () ;
        }
        return size ;
    }

    /**
    * Loads an entry into a store
    * @param  en  the entry
    **/
    public final void loadEntry ( EntryNode en ) throws IOException {
        ensureLoaded () ;
        // Adding an entry that is not yet in the map needs a writable container. Existing entries
        // can be loaded from a read-only one.
        if ( !entries.containsKey ( en.getPath () ) ) {
            checkWritable () ;
            entries.put ( en.getPath () , en ) ;
        }
        if ( en.resource == null ) {
            // Choose the store for unpacked data: Cached stream or file
            if ( streamCacheMode == 1 ) { // Memory based
                try {
                    // A virtual entry passes -1 because it has no known size.
                    en.resource = new CachedStream ( this.resource.getParentUrl () , en.virtual ? -1 : en.getSize () , 4096 ) ;
                } catch ( Throwable ex ) {
                    // Fall back to a file
                }
            }
            // A temporary file is used when memory mode is off or the memory store could not be
            // created.
            if ( en.resource == null ) { // File based
                en.resource = FileSystem.resolve ( null , FileSystem.tempPath ( this.resource.getParentUrl () , false ) ) ;
                en.resource.createFile () ;
            }
            // Virtual entries start with an empty store; only stored entries are copied into it.
            if ( !en.virtual ) {
                ProgressMonitor mon = ProgressRegistry.monitor ;
                if ( mon != null ) {
                    mon.beginTask ( StringTable.get ( 854 ) , en.getPath () ) ;
                    mon.update ();
                }
                byte[] buffer = new byte[64*1024] ;
                InputStream is = null ;
                OutputStream os = null ;
                boolean filled = false ;
                try {
                    is = openStream ( en ) ;
                    os = en.resource.openOutput () ;
                    int len = 0 , sum = 0 ;
                    if ( mon != null ) {
                        mon.setTotal ( is.available () ) ;
                        mon.update () ;
                    }
                    while ( ( len = is.read ( buffer ) ) > 0 ) {
                        os.write ( buffer , 0 , len ) ;
                        sum += len ;
                        if ( mon != null ) {
                            // available() is only an estimate. Once more bytes than that have been
                            // copied, the total is set to -1.
                            if ( mon.getTotal () < sum ) mon.setTotal ( -1 ) ;
                            mon.setProgress ( sum ) ;
                            mon.update () ;
                        }
                    }
                    filled = true ;
                } finally {
                    if ( os != null ) os.close () ;
                    if ( is != null ) is.close () ;
                    // A store that could not be filled is dropped, so closeArchive does not write it back
                    if ( !filled ) {
                        FileSystem.evict ( en.resource.getParentUrl () + en.resource.getName () ) ;
                        en.resource.delete () ;
                        en.resource.close () ;
                        en.resource = null ;
                    }
                }
            }
        }
    }

    /**
    * Adds the path to the entry directory tree without changing the entry list.
    * @param  path  the path to add
    **/
    public final void addToTree ( String path ) {
        TreeUtil.touchNode ( directoryTree , path ) ;
    }

    /**
    * Lists the subentries of an entry.
    * @param  path  the path to the entry
    * @return  an Enumeration object of the entry names or null when the path is not found
    **/
    public final Enumeration listDirectory ( String path ) {
        ensureLoaded () ;
        Hashtable node = directoryTree ; // Start in the root directory
        int slash ;
        // Null or empty path lists the root.
        if ( path == null || path.length () == 0 ) return node.keys () ; // Return the root directory contents
        // A trailing slash is added so the last segment is matched as a directory key. "a/b" walks
        // "a/" then "b/".
        if ( path.charAt ( path.length () - 1 ) != '/' ) path += '/' ; // Needed for traverse and ends the directory
        while ( ( slash = path.indexOf ( '/' ) + 1 ) > 0 ) { // Traverse the directory
            node = (Hashtable)node.get ( path.substring ( 0 , slash ) ) ;
             // Any missing segment gives null, not an empty enumeration.
             if ( node == null ) return null ;
             if ( ( path = path.substring ( slash ) ).length () == 0 )
                 return node.keys () ; // Path found
        }
        return null ;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings ( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow ( Throwable thrown ) throws T {
        throw (T) thrown ;
    }

}
