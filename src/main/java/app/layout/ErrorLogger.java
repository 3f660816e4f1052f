/*
 * Provides a static entry point for reporting an error message together with its throwable.
 */
package app.layout;

public class ErrorLogger {

    public static void logError(String msg,Throwable throwable){
    }


}
