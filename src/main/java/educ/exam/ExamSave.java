/*
 * Stores submitted answer sheets through a shared queue: newSaveTask enqueues a Pack and, unless a
 * drain is already in progress, drains the queue on the calling thread. Each answer is written
 * with BDB.set under a key built by EducUtil from exam id and user id.
 */
package educ.exam;

import educ.util.EducUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import dalnerio.BDB;
import dalnerio.util.FF;

/**
 * 保存答卷，使用队列模式 
 */

public class ExamSave {

    /**
     * One queued answer sheet, holding the exam, the user and the answer text.
     */
    class Pack {
        public int examid ;
        public int userid ;
        public String answer;
        
        public Pack (int examid_, int userid_,String answer_){
            this.examid = examid_;
            this.userid= userid_ ;
            this.answer= answer_ ;
        }
    }

    private ConcurrentLinkedQueue answerQueue = null ;
    /**
     * Marks that a drain loop is running, so newSaveTask can add a sheet and return early.
     */
    private volatile boolean isRunning = false;
    private static ExamSave instance = null ;

    private ExamSave(){
        answerQueue =new ConcurrentLinkedQueue();
    }

    public static ExamSave getInstance(){
        if( instance != null ){
            return instance;
        }

        instance = new ExamSave();
        return instance ;
    }

    /**
     * 把答卷内容加入保存任务
     */
    public void newSaveTask( int examid, int userid , String answer  ){
        Pack p = new Pack(examid, userid , answer ) ;

        answerQueue.add( p );
        // When a drain is already running, the sheet just added is picked up by that loop.
        if( isRunning ) return ;
        //在当前线程中依次保存队列中的答卷
        run();
    }

    private void run(){
            isRunning = true ;
            Pack currentAnswer = null ;
            try{
                 // A new BDB is opened and closed for each sheet in turn until poll returns null.
                 while( (currentAnswer = (Pack)answerQueue.poll())!= null ){
                      String anserPaperKey = EducUtil.getAsnserPaperKey( currentAnswer.examid, currentAnswer.userid );
                      BDB db = new BDB();
                      db.set( anserPaperKey , currentAnswer.answer );
                      db.close();
                      FF.log("用户userid="+currentAnswer.userid+" 在考试 examid=" +currentAnswer.examid +" 中的答卷保存成功");
                 }
            }catch( Exception e ){
                 FF.log("保存答案时出错："+e.getMessage()+" ");
            }
            isRunning = false ;
    }

}
