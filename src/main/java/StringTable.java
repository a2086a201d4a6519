import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
* @file StringTable.java
* @brief The texts of the library by id, read from the resource StringTable.properties.
**/
final public class StringTable {

    private static final Properties strings = new Properties () ;

    static {
        try {
            InputStream is = StringTable.class.getResourceAsStream ( "/StringTable.properties" ) ;
            strings.load ( is ) ;
            is.close () ;
        } catch ( IOException ex ) {
            // A failed load makes the class unusable: later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError ( ex ) ;
        }
    }

    /**
    * @param  id  the id of the text
    * @return  the text, or null for an unknown id
    **/
    public static String get ( int id ) {
        return strings.getProperty ( Integer.toString ( id ) ) ;
    }

}
