/**
* @file EntryNode.java
* @brief An entry of a container: its path, size and time, and where its data is.
**/
public class EntryNode {

    public  boolean   virtual ;    // true when the entry has no data stored in the container
    public  Resource  resource ;   // the store of a loaded entry, null when not loaded
    public  int       offset ;     // the offset of the entry in the container
    private String    path ;       // the path of the entry, ending with '/' for a directory
    private long      size ;       // the size of the entry data
    private long      modified ;   // the modification time in milliseconds, -1 when none is recorded

    /**
    * Constructs a new node without data.
    * @param  path  the path of the entry
    **/
    public EntryNode ( String path ) {
        // A new node has size 0 and modified -1, so no time is set for it when an archive is
        // written.
        this ( path , 0 , -1 ) ;
    }

    /**
    * Constructs a node that a container reads.
    * @param  path  the path of the entry
    * @param  size  the size of the entry data
    * @param  modified  the modification time in milliseconds, -1 when none is recorded
    **/
    public EntryNode ( String path , long size , long modified ) {
        this.path = path ;
        this.size = size ;
        this.modified = modified ;
    }

    public final String getPath () { return path ; }

    /**
     * Only the node changes; a map keyed by the path keeps the old key.
     */
    public final void setPath ( String path ) { this.path = path ; }

    public final long getSize () { return size ; }

    public final long getModifiedTime () { return modified ; }

}
