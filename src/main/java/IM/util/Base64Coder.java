package IM.util;

/** Base64 编解码，见 jun.db.util.Base64Coder。 */
public class Base64Coder extends jun.db.util.Base64Coder {
}
