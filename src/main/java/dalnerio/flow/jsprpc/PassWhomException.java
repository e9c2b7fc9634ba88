/*
 * Checked exception that can only be created through its static factory, which passes the given
 * message straight through.
 */
package dalnerio.flow.jsprpc;

public class PassWhomException extends Exception{

    private PassWhomException(String s)
    {
        super(s);
    }

    public static PassWhomException newPassWhomException(String s)
    {
        try
        {
            return new PassWhomException(s);
        }
        catch(Exception e)
        {
            return new PassWhomException(s);
        }
    }

}
