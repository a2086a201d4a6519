import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
* @file ZipContainer.java
* @brief Implements a zip archive as an entry container. The entries are read from the archive data, and flush writes the whole archive anew.
**/
final public class ZipContainer extends EntryContainer {

    /**
    * An entry node with what is needed to read its data.
    **/
    final static class ZipNode extends EntryNode {
        int     method ;          // 0 stored, 8 deflated
        /**
         * Read from the archive only for stored entries, where it equals the size.
         */
        int     compressedSize ;  // the size of the data in the archive
        /**
         * When set, read returns it without touching the archive data.
         */
        byte[]  data ;            // the data of an entry added by newEntry, else null

        ZipNode ( String path , long size , long modified ) {
            super ( path , size , modified ) ;
        }
    }

    public ZipContainer () {
    }

    /**
    * Reads the central directory of the archive.
    **/
    protected void loadEntries () {
        try {
            Hashtable map = new Hashtable () ;
            // The end of central directory record is last, followed by a comment of up to 65535 bytes
            int end = archiveData.getLength () - 22 ;
            while ( end >= 0 && value ( end , 4 ) != 0x06054b50L ) end-- ;
            if ( end < 0 ) throw new IOException ( "Not a zip archive" ) ;
            // Offsets in the end record: 10 total entry count, 16 start of the central directory.
            int count = (int)value ( end + 10 , 2 ) ;
            int pos = (int)value ( end + 16 , 4 ) ;
            for ( int i = 0 ; i < count ; i++ ) {
                if ( value ( pos , 4 ) != 0x02014b50L ) throw new IOException ( "Corrupt central directory" ) ;
                // Central header: 28 name length, 30 extra length, 32 comment length, name at 46.
                byte[] name = new byte[(int)value ( pos + 28 , 2 )] ;
                archiveData.seek ( pos + 46 ) ;
                archiveData.read ( name ) ;
                // Offset 12 holds the DOS time in the low and the date in the high 16 bits; 0
                // means no time.
                long dos = value ( pos + 12 , 4 ) ;
                // The name is always decoded as UTF-8.
                ZipNode node = new ZipNode ( new String ( name , "UTF-8" ) , value ( pos + 24 , 4 ) , dos == 0 ? -1 : dosToJavaTime ( dos ) ) ;
                // Central header offsets: 10 method, 20 compressed size, 24 size, 42 local header
                // offset.
                node.method = (int)value ( pos + 10 , 2 ) ;
                node.compressedSize = (int)value ( pos + 20 , 4 ) ;
                node.offset = (int)value ( pos + 42 , 4 ) ;
                map.put ( node.getPath () , node ) ;
                // Folders named only inside paths enter the tree too, so "a/b/c.txt" alone makes
                // "a/" and "a/b/" listable.
                TreeUtil.touchNode ( directoryTree , node.getPath () ) ;
                // The next header follows the fixed 46 bytes, the name, the extra field and the
                // comment.
                pos += 46 + name.length + (int)value ( pos + 30 , 2 ) + (int)value ( pos + 32 , 2 ) ;
            }
            entries = map ;
        } catch ( Throwable ex ) {
            // Rethrows an IOException as it is, though loadEntries declares none.
            throw sneakyThrow ( ex ) ;
        }
    }

    // Reads an unsigned little endian value of 2 or 4 bytes at a position of the archive
    private long value ( int pos , int bytes ) throws IOException {
        archiveData.seek ( pos ) ;
        long v = 0 ;
        // Little endian: bytes 50 4b 05 06 give 0x06054b50.
        for ( int i = 0 ; i < bytes ; i++ ) v |= (long)archiveData.read () << ( 8 * i ) ;
        return v ;
    }

    // Converts a date and time in MS-DOS format (local time) to milliseconds
    private static long dosToJavaTime ( long dos ) {
        // Years count from 1980, the month is 1-based while Calendar's is 0-based, and seconds are
        // stored halved, so a field of 15 gives 30 seconds. The calendar uses the default time
        // zone.
        return new GregorianCalendar ( (int)( dos >> 25 ) + 1980 , (int)( dos >> 21 & 15 ) - 1 , (int)( dos >> 16 & 31 ) ,
            (int)( dos >> 11 & 31 ) , (int)( dos >> 5 & 63 ) , (int)( dos << 1 & 62 ) ).getTimeInMillis () ;
    }

    // Returns the uncompressed data of an entry
    private byte[] read ( ZipNode node ) throws IOException {
        if ( node.data != null ) return node.data ;
        // The data follows the local header, whose name and extra field lengths may differ from the central ones
        archiveData.seek ( node.offset + 30 + (int)value ( node.offset + 26 , 2 ) + (int)value ( node.offset + 28 , 2 ) ) ;
        if ( node.method == ZipEntry.DEFLATED ) {
            // Zip entries hold raw deflate data without a zlib header, hence nowrap; end frees the
            // native memory even when inflating fails.
            Inflater inflater = new Inflater ( true ) ;
            try {
                return new ByteStream ( new InflaterInputStream ( archiveData , inflater ) ).data ;
            } finally {
                inflater.end () ;
            }
        }
        // Only stored and deflated data are read; any other method is refused.
        if ( node.method != ZipEntry.STORED ) throw new IOException ( "Unsupported compression method " + node.method + ": " + node.getPath () ) ;
        // For stored data the compressed size is the size.
        byte[] data = new byte[node.compressedSize] ;
        archiveData.read ( data ) ;
        return data ;
    }

    public InputStream openStream ( EntryNode en ) throws IOException {
        // The whole entry is unpacked into memory before the stream is returned.
        return new ByteStream ( read ( (ZipNode)en ) ) ;
    }

    /**
    * Creates an entry from all data of the input.
    **/
    protected EntryNode newEntry ( RandomAccessInput is , String name , long modified , ProgressMonitor mon ) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream () ;
        byte[] buffer = new byte[64*1024] ;
        // Reading stops at the first read that returns 0 or -1; progress is reported in bytes
        // copied.
        for ( int len ; ( len = is.read ( buffer ) ) > 0 ; ) {
            bos.write ( buffer , 0 , len ) ;
            if ( mon != null ) {
                mon.setProgress ( bos.size () ) ;
                mon.update () ;
            }
        }
        ZipNode node = new ZipNode ( name , bos.size () , modified ) ;
        node.data = bos.toByteArray () ;
        return node ;
    }

    /**
    * Nothing to do: flush writes only the entries that are in the entry map.
    **/
    protected void removeFromStorage ( EntryNode entry ) {
    }

    /**
    * Gives the node its new path, under which flush writes it.
    **/
    protected void moveInStorage ( EntryNode node , String newPath ) {
        // Only the node's path changes here.
        node.setPath ( newPath ) ;
    }

    /**
    * Writes the whole archive: every folder of the directory tree, and every file with its data.
    * The archive is built in memory first, so an entry that cannot be read leaves the file as it was.
    **/
    public void flush () throws IOException {
        checkWritable () ;
        ByteArrayOutputStream bos = new ByteArrayOutputStream () ;
        ZipOutputStream zos = new ZipOutputStream ( bos ) ;
        writeTree ( zos , directoryTree , "" ) ;
        // Closing writes the central directory into the buffer; the file is not touched yet.
        zos.close () ;
        // openOutput empties the file, so it comes only after the whole archive is built.
        OutputStream os = resource.openOutput () ;
        try {
            bos.writeTo ( os ) ;
        } finally {
            os.close () ;
        }
    }

    // Writes the entries of a tree level and the levels below
    private void writeTree ( ZipOutputStream zos , Hashtable node , String path ) throws IOException {
        // Entries follow the Hashtable's key order, not the order of the original archive.
        for ( Enumeration e = node.keys () ; e.hasMoreElements () ; ) {
            String key = (String)e.nextElement () ;
            // A folder known only from paths has no node and gets the time ZipOutputStream picks.
            EntryNode en = (EntryNode)entries.get ( path + key ) ;
            ZipEntry ze = new ZipEntry ( path + key ) ;
            if ( en != null && en.getModifiedTime () >= 0 ) ze.setTime ( en.getModifiedTime () ) ;
            // ZipEntry's method is unset, so the stream's default, deflate, is used for every
            // entry, stored ones included.
            zos.putNextEntry ( ze ) ;
            if ( key.endsWith ( "/" ) ) {
                zos.closeEntry () ;
                // A folder's value in the tree is the Hashtable of the level below.
                writeTree ( zos , (Hashtable)node.get ( key ) , path + key ) ;
            } else {
                // An entry that cannot be read throws here, before the file is opened.
                zos.write ( read ( (ZipNode)en ) ) ;
                zos.closeEntry () ;
            }
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings ( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow ( Throwable thrown ) throws T {
        // T is erased, so the cast checks nothing and the throwable leaves as it is; the return
        // type only lets callers write throw.
        throw (T) thrown ;
    }

}
