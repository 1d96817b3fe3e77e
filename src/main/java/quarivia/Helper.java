package quarivia;

/**
 * Thread setup shared by the program's threads.
 */
public class Helper {

    /** Lets the thread find the program's resources through its context class loader. */
    static void initThread() {
        // Set on each thread, because a new thread inherits its creator's context class loader.
        Thread.currentThread().setContextClassLoader(Helper.class.getClassLoader());
    }
}
