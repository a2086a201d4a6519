import java.io.InputStream;

/**
* @file RandomAccessInput.java
* @brief An input stream with a read position that can be set.
**/
abstract public class RandomAccessInput extends InputStream {

    /**
    * Seeks in the stream at a position.
    * @param  pos  the new position
    **/
    public abstract void seek ( int pos ) ;

    /**
    * @return  the absolute position within the stream
    **/
    public abstract int getPosition () ;

    /**
    * @return  the length of the stream
    **/
    public abstract int getLength () ;

}
