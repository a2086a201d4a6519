import java.io.File;
import java.util.Random;

/**
* @file FileSystem.java
* @brief Resolves paths of this machine's file system to resources.
**/
final public class FileSystem {

    private static final Random random = new Random () ;

    /**
    * Returns the resource for a path counted from the file system root, from {@link ResourceCache} when it holds it.
    * @param  base  not used: paths are counted from the root
    * @param  path  the path, with or without a leading '/'
    * @return  the resource
    **/
    public static Resource resolve ( Resource base , String path ) {
        // File("/", path) places the path under the root, with or without a leading '/'.
        Resource res = new FileResource ( new File ( "/" , path ) ) ;
        // The key ends with '/' only when the path is a folder at the time of the first resolve.
        String url = res.getParentUrl () + res.getName () ;
        Resource cached = (Resource)ResourceCache.instance.get ( url ) ;
        // Later calls with the same URL get the first instance, so its state is shared.
        if ( cached != null ) return cached ;
        ResourceCache.instance.put ( url , res ) ;
        return res ;
    }

    /**
    * Removes a resource from the cache.
    * @param  url  the URL of the resource
    **/
    public static void evict ( String url ) {
        ResourceCache.instance.remove ( url ) ;
    }

    /**
    * Returns a path in a folder that nothing uses yet.
    * @param  folderUrl  the folder, ending with '/'
    * @param  directory  true for the path of a folder
    * @return  the path
    **/
    public static String tempPath ( String folderUrl , boolean directory ) {
        String path ;
        do {
            // The mask keeps the number non-negative; the loop draws again while the path is
            // taken.
            path = folderUrl + "tmp" + Long.toHexString ( random.nextLong () & Long.MAX_VALUE ) + ( directory ? "/" : ".tmp" ) ;
        } while ( new File ( path ).exists () ) ;
        return path ;
    }

}
