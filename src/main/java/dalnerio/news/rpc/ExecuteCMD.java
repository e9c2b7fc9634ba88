package dalnerio.news.rpc;

/**
 * The news upload's name for IM.server.ExecuteCMD, which starts an external command.
 */
public class ExecuteCMD extends IM.server.ExecuteCMD {
}
