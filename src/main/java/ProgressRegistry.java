/**
* @file ProgressRegistry.java
* @brief Holds the progress monitor that the program hands in.
**/
final public class ProgressRegistry {

    /**
     * Static, so one monitor serves every container in the process.
     */
    public static ProgressMonitor monitor ;  // null when no progress is shown

}
