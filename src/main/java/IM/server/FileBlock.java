/*
 * Holds one received block's file path together with its parsed header, whose "over" value marks
 * the last block.
 */
package IM.server;

import IM.util.ZDataParser;

public class FileBlock {
	String blockFileName;
	ZDataParser zdp;
	
	public FileBlock(ZDataParser fileinfo,String filename){
		 zdp =fileinfo;
		 blockFileName = filename;
	}
}
