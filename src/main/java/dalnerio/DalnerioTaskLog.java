/*
 * Buffers task-run records in a process-wide queue and writes them to the database when it runs as
 * a timer task. Callers enqueue maps through newLog. run drains the queue through persistance on
 * one borrowed connection. An entry typed oa_task_cost inserts a cost row; an entry typed oa_task
 * updates that task's last-run fields and recomputes its average cost.
 */
package dalnerio;

import java.sql.Connection;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.util.FF;

public class DalnerioTaskLog extends TimerTask
{
	/**
	 * Shared between newLog callers and the timer thread; holds raw map entries, kept near 1001 by
	 * newLog.
	 */
	private static ConcurrentLinkedQueue logCache= new ConcurrentLinkedQueue();

	public static void newLog( HashMap log)
	{
		// The oldest entry is dropped only once more than 1000 are queued, so with one caller the
		// size settles at 1001: at 1001, one is polled and one is added.
		if( logCache.size() > 1000)
		{
			logCache.poll();
		}
		logCache.add( log);
	}

	public void run()
	{
		persistance();
	}

	public static void persistance()
	{
		Connection con= null;
		DBF dbf= DBF.getInstance();
		try
		{
			DataStore_2 ds= null;
			DataStore_2 logDs= null;
			DataStore_2 taskDs= null;
			while( true)
			{
				final HashMap logData= (HashMap)logCache.poll();
				if( logData == null)
				{
					break;
				}
				// The connection is taken lazily, so an empty queue makes no database call. If
				// none is available the loop ends, and the entry just polled is not put back.
				if( con == null)
				{
					con= dbf.getConnection();
					if( con == null)
					{
						break;
					}
				}

				String type= FF.getStringFromMap( logData, "type", "");
				if( type.equals( "oa_task_cost"))
				{
					// Each data store is built at most once per drain and reused for later entries
					// of the same type.
					if( logDs == null)
					{
						logDs= DataStoreFactory.newDataStore( con, "select * from oa_task_cost");
						logDs.setUpdateProperty( "oa_task_cost", "id", "*|~id", "id");
					}
					logDs.insertRow( 0);
					logDs.setValue( 0, "runtimes", logData.get( "runtimes"));
					logDs.setValue( 0, "runstart", logData.get( "runstart"));
					logDs.setValue( 0, "runend", logData.get( "runend"));
					logDs.setValue( 0, "taskid", logData.get( "taskid"));
					logDs.setValue( 0, "runcost", logData.get( "runcost"));
					logDs.update( true);
				}

				if( type.equals( "oa_task"))
				{
					if( taskDs == null)
					{
						taskDs= DataStoreFactory
								.newDataStore( con, "select id,lastrunstart,lastrunend, lastruncost,averagecost,runtimesafterreset  from oa_task ");
						taskDs.setUpdateProperty( "oa_task", "id", "*|~id", "id");
					}
					// The task id is read under the key TaskID here, while cost entries carry it
					// as taskid.
					final int TaskID= FF.getIntFromMap( logData, "TaskID", 0);
					taskDs.retrieve( " id=" + TaskID);
					taskDs.setValue( 0, "lastrunstart", logData.get( "lastrunstart"));
					taskDs.setValue( 0, "lastrunend", logData.get( "lastrunend"));
					taskDs.setValue( 0, "lastruncost", logData.get( "lastruncost"));
					taskDs.setValue( 0, "runtimesafterreset", logData.get( "runtimesafterreset"));
					taskDs
							.executeAfterUpdate( " update oa_task set averagecost = (select avg(runcost) from oa_task_cost where taskid="
									+ TaskID + ") where  id=" + TaskID + "");
					taskDs.update( true);
				}

			}// while
		}
		catch( Exception e)
		{
		}
		finally
		{
			// Reached after the queue empties or any exception ends the drain; con is still null
			// if no entry was found.
			dbf.ReleaseConnection( con);
		}

	}
}
