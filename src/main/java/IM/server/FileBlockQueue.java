/*
 * Per-transfer FIFO queue of FileBlocks that records its creation time. Clear deletes the file of
 * each queued block before emptying the queue.
 */
package IM.server;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import dalnerio.util.FF;

public class FileBlockQueue {
	String guid;
	Date Birthday ;
	ConcurrentLinkedQueue queue;

	public FileBlockQueue(String guid_){
		
		queue = new ConcurrentLinkedQueue();
		guid =guid_;
		Birthday = new Date();
	}
	
	
	public void Clear(){
		FileBlock  fb;
		while(!queue.isEmpty()){
			fb =(FileBlock)queue.poll();	
			FF.DeleteFile(fb.blockFileName);
		}
		queue.clear();	
	}
}
