package dalnerio.util;

public class REConst {
    /**
     * Regular expression "variable" for pattern matching.
     */
    public static String space = "\\s*";
    public static String integer = "[0-9]+";

}
