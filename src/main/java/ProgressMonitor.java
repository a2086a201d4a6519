/**
* @file ProgressMonitor.java
* @brief Shows the progress of a task; the program hands one in through {@link ProgressRegistry#monitor}.
**/
public interface ProgressMonitor {

    /**
    * Starts a task.
    * @param  task  the text of the task
    * @param  name  the name of what the task works on
    **/
    public void beginTask ( String task , String name ) ;

    /**
    * @param  total  the total amount of work, -1 when unknown
    **/
    public void setTotal ( long total ) ;

    /**
     * The amount last given to setTotal, in the same unit as setProgress.
     */
    public long getTotal () ;

    /**
    * @param  progress  the amount of work done
    **/
    public void setProgress ( long progress ) ;

    /**
    * Shows the current state.
    **/
    public void update () ;

}
