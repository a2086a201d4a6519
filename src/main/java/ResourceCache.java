import java.util.Hashtable;

/**
* @file ResourceCache.java
* @brief The resources that {@link FileSystem} resolved, keyed by their URL.
**/
final public class ResourceCache extends Hashtable {

    /**
     * One table for the whole process; Hashtable methods are synchronized.
     */
    public static final ResourceCache instance = new ResourceCache () ;

}
