import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipContainerTest {

    static final long TIME = 1600000000000L ;  // whole even seconds, exact in MS-DOS time

    @Rule public TemporaryFolder tmp = new TemporaryFolder () ;

    @After public void reset () {
        EntryContainer.streamCacheMode = 0 ;
        ProgressRegistry.monitor = null ;
    }

    // Writes a zip of name and text pairs, the first entry stored and the others deflated
    File zip ( String... namesAndTexts ) throws IOException {
        File f = tmp.newFile () ;
        ZipOutputStream zos = new ZipOutputStream ( new FileOutputStream ( f ) ) ;
        for ( int i = 0 ; i < namesAndTexts.length ; i += 2 ) {
            byte[] data = namesAndTexts[i + 1].getBytes ( "UTF-8" ) ;
            ZipEntry ze = new ZipEntry ( namesAndTexts[i] ) ;
            ze.setTime ( TIME ) ;
            if ( i == 0 ) {
                CRC32 crc = new CRC32 () ;
                crc.update ( data ) ;
                ze.setMethod ( ZipEntry.STORED ) ;
                ze.setSize ( data.length ) ;
                ze.setCrc ( crc.getValue () ) ;
            }
            zos.putNextEntry ( ze ) ;
            zos.write ( data ) ;
        }
        zos.close () ;
        return f ;
    }

    File sample () throws IOException {
        return zip ( "a.txt" , "hello" , "docs/" , "" , "docs/b.txt" , "bee bee" , "docs/sub/c.txt" , "sea" ) ;
    }

    static ZipContainer open ( File f ) {
        ZipContainer zc = new ZipContainer () ;
        zc.open ( f.getPath () ) ;
        return zc ;
    }

    static ContainerEntry entry ( EntryContainer zc , String name , int mode ) {
        return (ContainerEntry)zc.getEntry ( name , mode ) ;
    }

    static String text ( ContainerEntry e ) throws IOException {
        return new String ( new ByteStream ( e.openInput () ).data , "UTF-8" ) ;
    }

    static void write ( ContainerEntry e , String text ) throws IOException {
        OutputStream os = e.openOutput () ;
        os.write ( text.getBytes ( "UTF-8" ) ) ;
        os.close () ;
    }

    static Set names ( Enumeration e ) {
        return new HashSet ( Collections.list ( e ) ) ;
    }

    static Set set ( Object... o ) {
        return new HashSet ( java.util.Arrays.asList ( o ) ) ;
    }

    interface Action { void run () throws Exception ; }

    static void refused ( Action r ) {
        try {
            r.run () ;
            fail ( "not refused" ) ;
        } catch ( Exception ex ) {
            assertTrue ( ex.toString () , ex instanceof IOException ) ;
        }
    }

    @Test public void opensAndBrowses () throws Exception {
        File f = sample () ;
        ZipContainer zc = open ( f ) ;
        assertEquals ( 4 , zc.getEntryCount () ) ;
        assertEquals ( set ( "a.txt" , "docs/" ) , names ( entry ( zc , "" , 1 ).list () ) ) ;
        ContainerEntry docs = entry ( zc , "docs/" , 1 ) ;
        assertTrue ( docs.exists () && docs.isDirectory () ) ;
        assertEquals ( set ( "b.txt" , "sub/" ) , names ( docs.listFiltered ( "*" , true ) ) ) ;
        ContainerEntry c = entry ( zc , "docs/sub/c.txt" , 1 ) ;
        assertTrue ( c.exists () && !c.isDirectory () ) ;
        assertEquals ( "file://" + f.getPath () + "/docs/sub/c.txt" , c.getFileUrl () ) ;
        refused ( () -> open ( new File ( tmp.getRoot () , "missing.zip" ) ) ) ;
        refused ( () -> open ( tmp.getRoot () ) ) ;
    }

    @Test public void givesEntryFacts () throws Exception {
        File f = sample () ;
        f.setLastModified ( 1500000000000L ) ;
        ZipContainer zc = open ( f ) ;
        assertEquals ( 7 , zc.totalSize ( "docs/" , false ) ) ;
        ContainerEntry b = entry ( zc , "docs/b.txt" , 1 ) ;
        assertEquals ( 7 , b.getFileSize () ) ;
        assertEquals ( TIME , b.lastModified () ) ;
        assertEquals ( 1500000000000L , entry ( zc , "docs/" , 1 ).lastModified () ) ;
        assertEquals ( 7 , entry ( zc , "docs/" , 1 ).getTotalSize ( false ) ) ;
        assertEquals ( 15 , entry ( zc , "" , 1 ).getTotalSize ( true ) ) ;
        assertEquals ( 0 , entry ( zc , "nothing/" , 1 ).getTotalSize ( true ) ) ;
    }

    @Test public void readsThroughEachStore () throws Exception {
        File f = sample () ;
        final Vector tasks = new Vector () ;
        ProgressRegistry.monitor = new ProgressMonitor () {
            long total ;
            public void beginTask ( String task , String name ) { tasks.addElement ( task + " " + name ) ; }
            public void setTotal ( long total ) { this.total = total ; }
            public long getTotal () { return total ; }
            public void setProgress ( long progress ) { }
            public void update () { }
        } ;
        ZipContainer zc = open ( f ) ;
        ContainerEntry a = entry ( zc , "a.txt" , 1 ) ;
        assertEquals ( "hello" , text ( a ) ) ;
        assertNull ( a.entry.resource ) ;
        ContainerEntry b = entry ( zc , "docs/b.txt" , 0 ) ;
        assertEquals ( "bee bee" , text ( b ) ) ;
        assertTrue ( b.entry.resource instanceof FileResource ) ;
        EntryContainer.streamCacheMode = 1 ;
        ContainerEntry c = entry ( zc , "docs/sub/c.txt" , 0 ) ;
        assertEquals ( "sea" , text ( c ) ) ;
        assertTrue ( c.entry.resource instanceof CachedStream ) ;
        assertEquals ( set ( "Unpacking entry docs/b.txt" , "Unpacking entry docs/sub/c.txt" ) , set ( tasks.toArray () ) ) ;
        zc.closeArchive () ;
        assertTrue ( tasks.contains ( "Adding entry to archive docs/b.txt" ) ) ;
        assertArrayEquals ( new String[] { f.getName () } , tmp.getRoot ().list () ) ;
        assertEquals ( "bee bee" , text ( entry ( open ( f ) , "docs/b.txt" , 1 ) ) ) ;
    }

    @Test public void leavesArchiveWithUnreadableEntryAsItWas () throws Exception {
        File f = sample () ;
        byte[] before = Files.readAllBytes ( f.toPath () ) ;
        // a.txt, stored first, is marked as compressed by bzip2 (method 12), which is not read
        before[8] = before[new String ( before , "ISO-8859-1" ).indexOf ( "PK\u0001\u0002" ) + 10] = 12 ;
        Files.write ( f.toPath () , before ) ;
        ZipContainer zc = open ( f ) ;
        refused ( () -> text ( entry ( zc , "a.txt" , 0 ) ) ) ;
        zc.closeArchive () ;
        assertArrayEquals ( new String[] { f.getName () } , tmp.getRoot ().list () ) ;
        assertArrayEquals ( before , Files.readAllBytes ( f.toPath () ) ) ;
        ZipContainer again = open ( f ) ;
        write ( entry ( again , "docs/b.txt" , 1 ) , "changed" ) ;
        refused ( () -> again.closeArchive () ) ;
        assertArrayEquals ( before , Files.readAllBytes ( f.toPath () ) ) ;
    }

    @Test public void createsAndWritesFiles () throws Exception {
        File f = tmp.newFile () ;
        ZipContainer zc = open ( f ) ;
        ContainerEntry n = entry ( zc , "new/n.txt" , 0 ) ;
        n.createFile () ;
        write ( n , "first" ) ;
        EntryContainer.streamCacheMode = 1 ;
        ContainerEntry m = entry ( zc , "m.txt" , 0 ) ;
        m.createFile () ;
        OutputStream os = m.openOutputWithSize ( 7 ) ;
        os.write ( "written".getBytes ( "UTF-8" ) ) ;
        os.close () ;
        m.setLength ( 4 ) ;
        refused ( () -> entry ( zc , "m.txt" , 0 ).createFile () ) ;
        zc.closeArchive () ;
        ZipContainer again = open ( f ) ;
        assertEquals ( "first" , text ( entry ( again , "new/n.txt" , 1 ) ) ) ;
        assertEquals ( "writ" , text ( entry ( again , "m.txt" , 1 ) ) ) ;
        write ( entry ( again , "m.txt" , 1 ) , "again" ) ;
        again.closeArchive () ;
        assertEquals ( "again" , text ( entry ( open ( f ) , "m.txt" , 1 ) ) ) ;
    }

    @Test public void makesAndDeletesFolders () throws Exception {
        File f = sample () ;
        ZipContainer zc = open ( f ) ;
        entry ( zc , "made/" , 0 ).mkdir () ;
        entry ( zc , "gone/" , 0 ).mkdir () ;
        entry ( zc , "gone/" , 0 ).delete () ;
        entry ( zc , "a.txt" , 0 ).delete () ;
        refused ( () -> entry ( zc , "docs/" , 0 ).delete () ) ;
        refused ( () -> entry ( zc , "nothing.txt" , 0 ).delete () ) ;
        zc.closeArchive () ;
        ZipContainer again = open ( f ) ;
        assertEquals ( set ( "made/" , "docs/" ) , names ( entry ( again , "" , 1 ).list () ) ) ;
        entry ( again , "docs/sub/c.txt" , 1 ).delete () ;
        entry ( again , "docs/sub/" , 1 ).delete () ;
        assertEquals ( set ( "b.txt" ) , names ( entry ( again , "docs/" , 1 ).list () ) ) ;
    }

    @Test public void renamesFilesAndFolders () throws Exception {
        File f = sample () ;
        ZipContainer zc = open ( f ) ;
        entry ( zc , "a.txt" , 1 ).renameTo ( "z.txt" ) ;
        entry ( zc , "docs/" , 1 ).renameTo ( "papers/" ) ;
        entry ( zc , "empty/" , 1 ).mkdir () ;
        entry ( zc , "empty/" , 1 ).renameTo ( "still/" ) ;
        zc.closeArchive () ;
        zc = open ( f ) ;
        assertEquals ( set ( "z.txt" , "papers/" , "still/" ) , names ( entry ( zc , "" , 1 ).list () ) ) ;
        assertEquals ( "hello" , text ( entry ( zc , "z.txt" , 1 ) ) ) ;
        assertEquals ( "sea" , text ( entry ( zc , "papers/sub/c.txt" , 1 ) ) ) ;
    }

    @Test public void closesUnchangedArchiveAsItWas () throws Exception {
        File f = sample () ;
        byte[] before = Files.readAllBytes ( f.toPath () ) ;
        ZipContainer zc = open ( f ) ;
        zc.closeArchive () ;
        zc = open ( f ) ;
        assertEquals ( "sea" , text ( entry ( zc , "docs/sub/c.txt" , 1 ) ) ) ;
        zc.closeArchive () ;
        assertArrayEquals ( before , Files.readAllBytes ( f.toPath () ) ) ;
        try {
            zc.getEntryCount () ;
            fail ( "closed container used" ) ;
        } catch ( IllegalStateException ex ) {
        }
    }

    @Test public void refusesChangesToReadOnlyArchive () throws Exception {
        File f = sample () ;
        byte[] before = Files.readAllBytes ( f.toPath () ) ;
        f.setWritable ( false ) ;
        ZipContainer zc = open ( f ) ;
        assertFalse ( entry ( zc , "a.txt" , 0 ).canWrite () ) ;
        assertEquals ( "hello" , text ( entry ( zc , "a.txt" , 1 ) ) ) ;
        refused ( () -> entry ( zc , "a.txt" , 0 ).delete () ) ;
        refused ( () -> entry ( zc , "x.txt" , 0 ).createFile () ) ;
        refused ( () -> entry ( zc , "docs/" , 0 ).renameTo ( "x/" ) ) ;
        entry ( zc , "made/" , 0 ).mkdir () ;
        refused ( () -> zc.closeArchive () ) ;
        assertArrayEquals ( before , Files.readAllBytes ( f.toPath () ) ) ;
    }

    @Test public void walksTheTree () throws Exception {
        ZipContainer zc = open ( zip ( "a/b/c.txt" , "c" , "a/d.txt" , "d" ) ) ;
        assertTrue ( entry ( zc , "a/b/" , 1 ).exists () ) ;
        assertFalse ( entry ( zc , "a/b" , 1 ).exists () ) ;
        assertFalse ( entry ( zc , "a/x/c.txt" , 1 ).exists () ) ;
        assertNull ( zc.listDirectory ( "a/x/" ) ) ;
        assertEquals ( set ( "b/" , "d.txt" ) , names ( zc.listDirectory ( "a" ) ) ) ;
        refused ( () -> entry ( zc , "a/d.txt" , 1 ).list () ) ;
        entry ( zc , "a/d.txt" , 1 ).delete () ;
        entry ( zc , "a/b/c.txt" , 1 ).delete () ;
        assertEquals ( set ( "a/" ) , names ( zc.listDirectory ( "" ) ) ) ;
        assertEquals ( set ( "b/" ) , names ( zc.listDirectory ( "a/" ) ) ) ;
    }

    @Test public void shiftsOnlyOffsetsBehindTheChange () throws Exception {
        ZipContainer zc = open ( sample () ) ;
        EntryNode a = zc.findEntry ( "a.txt" ) , b = zc.findEntry ( "docs/b.txt" ) , c = zc.findEntry ( "docs/sub/c.txt" ) ;
        int oldA = a.offset , oldB = b.offset , oldC = c.offset ;
        zc.shiftOffsets ( oldB , -20 ) ;
        assertEquals ( oldA , a.offset ) ;
        assertEquals ( oldB , b.offset ) ;
        assertEquals ( oldC - 20 , c.offset ) ;
    }

}
