/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package dalnerio.sybase;

public class JDBCPack {
}
