import java.util.Hashtable;

/**
* @file TreeUtil.java
* @brief Changes a directory tree of Hashtables: each level is keyed "name/" for a folder, its value the next level, and "name" for a file.
**/
final public class TreeUtil {

    /**
    * Puts a path into the tree, with any folders missing above it.
    * @param  tree  the root of the tree
    * @param  path  the path of a file, or of a folder ending with '/'
    **/
    public static void touchNode ( Hashtable tree , String path ) {
        Hashtable node = walk ( tree , path , true ) ;
        // For "a/b/c.txt" walk made "a/" and "b/" and this adds "c.txt"; for a folder path the
        // name is empty and nothing more is added.
        String name = path.substring ( path.lastIndexOf ( '/' ) + 1 ) ;
        if ( name.length () > 0 ) node.put ( name , name ) ;
    }

    /**
    * Takes a path out of its folder, a folder with all below it. The folders above it stay.
    * @param  tree  the root of the tree
    * @param  path  the path of a file, or of a folder ending with '/'
    **/
    public static void removeNode ( Hashtable tree , String path ) {
        // Starting before the last character skips a trailing '/': "a/b/" splits into "a/" and
        // "b/", "x.txt" into "" and "x.txt".
        int split = path.lastIndexOf ( '/' , path.length () - 2 ) + 1 ;
        Hashtable node = walk ( tree , path.substring ( 0 , split ) , false ) ;
        if ( node != null ) node.remove ( path.substring ( split ) ) ;
    }

    // Follows the folders of the path and returns the last one, or null when one is missing and not created
    private static Hashtable walk ( Hashtable node , String path , boolean create ) {
        // Each step takes the next prefix up to a '/'; the part after the last '/' is never
        // walked.
        for ( int slash ; node != null && ( slash = path.indexOf ( '/' ) + 1 ) > 0 ; path = path.substring ( slash ) ) {
            String key = path.substring ( 0 , slash ) ;
            Hashtable next = (Hashtable)node.get ( key ) ;
            if ( next == null && create ) node.put ( key , next = new Hashtable () ) ;
            // Without create a missing folder makes node null, which ends the loop.
            node = next ;
        }
        return node ;
    }

}
