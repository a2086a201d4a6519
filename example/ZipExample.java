import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

/**
* @file ZipExample.java
* @brief Lists, prints or writes the entries of a zip archive:
*   java -cp target/classes example/ZipExample.java ARCHIVE [ENTRY [TEXT]]
* With the archive alone every entry is printed (path, size, time), with ENTRY its content,
* with TEXT the text is written into ENTRY, which is created where it is missing.
**/
public class ZipExample {

    public static void main ( String[] args ) throws Exception {
        ZipContainer zip = new ZipContainer () ;
        // Mode 1 is used here for reading and mode 0 below for writing.
        zip.open ( args[0] ) ;
        if ( args.length == 1 ) {
            for ( Enumeration e = zip.getEntries () ; e.hasMoreElements () ; ) {
                EntryNode en = (EntryNode)e.nextElement () ;
                System.out.println ( en.getPath () + "\t" + en.getSize () + "\t" + new Date ( en.getModifiedTime () ) ) ;
            }
        } else if ( args.length == 2 ) {
            InputStream is = ( (ContainerEntry)zip.getEntry ( args[1] , 1 ) ).openInput () ;
            System.out.write ( new ByteStream ( is ).data ) ;
            System.out.flush () ;
        } else {
            ContainerEntry entry = (ContainerEntry)zip.getEntry ( args[1] , 0 ) ;
            // createFile refuses an entry that already exists, so it runs only for a missing one.
            if ( !entry.exists () ) entry.createFile () ;
            OutputStream os = entry.openOutput () ;
            os.write ( args[2].getBytes ( "UTF-8" ) ) ;
            os.close () ;
        }
        // Written text reaches the archive file only when the archive is closed.
        zip.closeArchive () ;
    }

}
