/*
 * Grades exams: autoEval closes out candidates whose time has run out, saves those rows, then
 * calls eval for each candidate of the exam. eval turns one candidate's stored answer sheet into
 * one answerpaper row per item, scores objective items through evalScore, and writes the final
 * result through examResultCheck when every item got a score. evalItem records a teacher's manual
 * score for one item and, once that student has no unscored items left, finalizes the result the
 * same way. The list methods page through exams and candidates. Progress goes to the teacher's
 * client and the log. Each public method opens and releases its own connection, and errors come
 * back as success false with the exception message.
 */
package educ.exam;

import educ.paper.PaperPolicy;
import educ.util.EducUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.BDB;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

/**
 * Inherits from ZRPC the request field, which the public methods read to find the calling user.
 */
public class ExamEval extends ZRPC
{
    /**
     * Logs in the default black colour.
     */
    private void log(int userid,String info)
    {
        log(userid,info,"black");
    }

    /**
     * Pushes the text, wrapped in a font tag, to the given user's client on the edu_eval channel
     * and also writes it to FF.log, so the teacher sees progress live. The colour is put into the
     * attribute without quotes.
     */
    private void log(int userid,String info,String color)
    {
        EducUtil.pushMsgToClient(userid, "edu_eval", "<font color="+color+">"+info+"</font>");
        FF.log(info);
    }

    /**
     * Expects p.id to be the exam id (0 when absent) and the caller to be an evaluating teacher of
     * that exam. Failures inside the per-candidate eval calls do not make this method fail,
     * because eval catches its own exceptions and only logs them.
     */
    public JSONObject autoEval(JSONObject p)
    {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(request);
        Connection con = null;
        try
        {
            int examid = p.getInt("id",0);
            int userid = user.getId();

            con = dbf.getConnection();
            // Permission check before any exam data is read or changed.
            if(!EducUtil.isEvalTeacherOfExam(con,user.getId(),examid)) throw new Exception("不是阅卷人，不允许操作。");

            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "+ExamSet.$TABLE);
            ds.retrieve("id="+examid);
            if(ds.getRowCount()!=1) throw new Exception("考试设置已经不存在");
            // The cut-off is enddate plus totalminute minutes. For example, an enddate of 10:00
            // with 90 minutes gives 11:30, and examOver becomes true only after 11:30. A null
            // enddate is treated as now, so the cut-off lands totalminute minutes from now.
            int totalMinute = ds.getInt(0, "totalminute");
            Date enddate = ds.getDate(0, "enddate");
            if (enddate == null) enddate = new java.util.Date();
            DateTool dt = new DateTool();
            enddate = dt.nextDate(enddate, totalMinute, "minute");
            //到处考试结束时间点
            java.util.Date now =  new Date();
            boolean examOver = enddate.before(now) ;
            if(examOver)
                log(userid,"考试时间已过，所有人都不再允许进入考场。","blue");

            // Reuses the same store for every result row of the exam and makes it updatable keyed
            // on id. Changes made in the loop are kept in memory until the single update below.
            ds.setSelect("select * from edu_exam_result  where examid="+examid);
            ds.setUpdateProperty("edu_exam_result", "id", "*", "id");
            ds.retrieve();

            int lostCount=0;
            int forceSubmitCount=0;
            int examingCount = 0;
            //遍历每个考生：如果缺考了，上面考试结束时间过了，就他/她强制交卷，成绩设置为0分，如果没超过，暂时什么都不做，只做提醒(外面)
            //如果正在考试，但超过考试时间，强制交卷，计算成绩。
            for(int i=0;i< ds.getRowCount();i++)
            {
                int uid =ds.getInt(i,"userid");
                java.util.Date f = ds.getDate(i,"firstlogindate");
                // Rows already submitted are left as they are.
                if(ds.getInt(i,"issubmitted")==1) continue;//1：交卷  0：正在考试
                // A null first login time means the candidate never entered.
                if(f==null)
                {
                    //缺考
                    if(examOver)
                    {
                        log(userid,User.UserID2ShowName(uid)+"没有进入考场，但考试时间已过，他/她将不再允许进入考场。本次考试，得0分","red");
                        // A no-show is closed with zero time spent. No score is set here, and the
                        // eval pass later gives 0 because the answer sheet is empty.
                        ds.setValue(i,"submitdate",now);
                        ds.setValue(i,"costtime",0);
                        ds.setValue(i,"issubmitted",1);
                        lostCount++;
                    }else
                    {
                        //考试还没有结束，缺考的先提醒一下
                        log(userid,User.UserID2ShowName(uid)+"没有进入考场，请提醒他尽快进入考场。","red");
                    }

                }else
                {
                    //肯定是考试中的，这种情况有可能考试已经超过了考试时间，也强制交卷
                    Date d1 = ds.getDate(i,"firstlogindate");
                    if( d1==null) d1 = now;
                    // Minutes from the candidate's own first login to now. The overtime rule uses
                    // each candidate's elapsed time, not examOver: first login 10:05, now 11:40
                    // and totalMinute 90 give 95 ≥ 90, so the row is force-submitted with costtime
                    // 95.
                    int costtime = (int)FF.MinutesBetween(now, d1);
                    if(costtime>=totalMinute)
                    {
                        ds.setValue(i,"submitdate",now);
                        ds.setValue(i,"costtime",costtime);
                        ds.setValue(i,"issubmitted",1);
                        log(userid,User.UserID2ShowName(uid)+"没有交卷，但他/她已经超过考试规定时间，系统强制交卷。");
                        forceSubmitCount++;
                    }else
                        examingCount++;
                }

            }

            // Saves all changed rows at once. If this fails, no candidate is graded.
            if(!ds.update(true)) throw new Exception("保存异常："+ds.getError().getMessage());

            // Each count adds a part that starts with a separator. The prefix is inserted only
            // when at least one part exists, so nothing is logged when all counts are zero.
            StringBuffer sb = new StringBuffer();

            if(lostCount>0)
                sb.append("，有"+lostCount+"人缺考");
            if(examingCount>0)
                sb.append("，有"+examingCount+"人正在考试中");
            if(forceSubmitCount>0)
                sb.append("，有"+forceSubmitCount+"人超过考试时间仍未交卷，系统强制交卷。");

            if(sb.length()>0)
            {
                sb.insert(0,"本次操作");
                log(userid,sb.toString(),"red");
            }
            log(userid,"交卷检测完成，现在开始对客观题进行评分。");
            log(userid,"=================================================");

            //已经交卷的才允许评分。


            for(int i=0;i< ds.getRowCount();i++)
            {
                int uid =ds.getInt(i,"userid");
                //逐个评分
                eval(examid,uid,userid);
            }

            return ret;
        }
        catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        }finally
        {
            dbf.ReleaseConnection(con);
        }
    }



    /**
     * p.id is an edu_exam_answerpaper row id, p.score the teacher's score as text, and p.tip an
     * optional remark appended to the evaluation tip.
     */
    public JSONObject evalItem(JSONObject p)//评阅题目
    {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(request);
        int curUserId = user.getId();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            int id = p.getInt("id", 0);
            String score = p.getString("score", "");
            String tip = p.getString("tip", "");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from edu_exam_answerpaper");
            ds.setUpdateProperty("edu_exam_answerpaper","id","*|~id","id");
            // Reads row 0 without checking the row count.
            ds.retrieve("id="+id);//肯定获取一行

            int examid = ds.getInt(0,"examid");
            int studentid = ds.getInt(0,"userid");

            // Marks the item as scored by this teacher now. Elsewhere, teacherid 0 marks automatic
            // scoring.
            ds.setValue(0,"teacherid",curUserId);
            java.util.Date now =  new Date();
            ds.setValue(0,"evaldate",now);
            ds.setValue(0,"evaled",1);

            double f = ds.getDouble(0,"itemscore");
            // A zero item score is swapped for a very large divisor so the percentage rounds to 0
            // instead of dividing by zero. For example, score 5 gives 5*100/99999999, which rounds
            // to 0.
            if(f==0) f = 99999999;
            double d  = FF.String2Double(score);
            ds.setValue(0,"userscore", score);
            // Item score 10 and score "7.5" give rightpercent 75. The score column keeps the
            // string as the teacher sent it.
            ds.setValue(0,"rightpercent",FF.round(d*100/f,0));
            // Builds the new tip from the existing tip, so earlier remarks are kept.
            ds.setValue(0,"evaltip",EducUtil.buildEvalTip(ds.getString(0, "evaltip"), curUserId, "得" + score + "分。" + tip));

            // Must be saved before the queries below so that the sum and the count include this
            // item.
            if(!ds.update(true)) throw new Exception("保存评分异常："+ds.getError().getMessage());

            ret.put("itemResult", FF.dataStoreRow2JSONObject(ds,0));

            //计算总成绩
            double finalScore = FF.GetDoubleFromSQL(con,"select sum( userscore) from  edu_exam_answerpaper " +
                       " where  examid="+examid+" and userid="+studentid+" and evaled=1  ");
            ret.put("totalScore",finalScore);
            ret.put("allEvaled",false);
            //统计还未评分的题目数
            int unEvalCount = FF.GetIntFromSQL(con,"select count(*) from  edu_exam_answerpaper " +
                    " where  examid="+examid+" and userid="+studentid+" and evaled=0  ");
            ret.put("unEvalCount", unEvalCount);

            // The student's result is computed only when no unscored item is left for that exam.
            if(unEvalCount==0)
            {
                ret.put("allEvaled",true);


                //计算成绩并记录
                ds.setSelect("select  * from  "+ExamSet.$TABLE);
                ds.retrieve("id="+examid);
                if(ds.getRowCount()!=1) throw new Exception("考试设置已经不存在");
                JSONObject config = FF.dataStoreRow2JSONObject(ds);
                int paperpolicyid = ds.getInt(0, "paperpolicyid");

                // Loads the student's result row and makes it updatable so examResultCheck can
                // fill it.
                ds.setSelect("select * from edu_exam_result  where   examid="+examid+" and userid="+studentid);
                ds.setUpdateProperty("edu_exam_result", "id", "*", "id");
                ds.retrieve();
                examResultCheck(con,ds, examid, studentid, finalScore, paperpolicyid, config);
                if(!ds.update(true)) throw new Exception("保存考试成绩异常："+ds.getError().getMessage());

                // The returned figures are read from the row examResultCheck just filled and
                // saved.
                ret.put("escapedscore",ds.getDouble(0,"escapedscore") );

                ret.put("passscore",ds.getDouble(0,"passscore") );
                ret.put("passed",ds.getInt(0,"passed"));
                ret.put("scoreshow",ds.getString(0,"scoreshow"));
            }

            return ret;
        }
        catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        }finally
        {
            dbf.ReleaseConnection(con);
        }
    }


    /**
     * Fills row 0 of ds, which must be the student's result row, from finalScore and the paper
     * policy; the caller must save it. The raw score is rescaled from the policy's real total to
     * its nominal total, and a real total of 0 is treated as 100.
     */
    private void examResultCheck(Connection con,DataStore_2 ds,int examid,int studentid,double finalScore,int paperpolicyid,JSONObject config) throws  Exception
    {
        ds.setValue(0, "score", finalScore);
        ds.setValue(0,"isevaled",1);
        DataStore_2 dsPolicy = PaperPolicy.getPolicyConfig(con,paperpolicyid);
        int totalscore = dsPolicy.getInt(0,"totalscore");

        int realtotalscore = dsPolicy.getInt(0,"realtotalscore");
        if(realtotalscore==0) realtotalscore = 100;

        int passscore = dsPolicy.getInt(0,"passscore");
        ds.setValue(0,"totalscore",totalscore);
        ds.setValue(0,"passscore",passscore);

        // finalScore is a double, so the division is floating-point. For example, finalScore 45,
        // realtotalscore 50 and totalscore 100 give 45/50*100 = 90.
        double escapedscore = FF.round(finalScore /realtotalscore *totalscore,0);
        ds.setValue(0,"escapedscore",escapedscore);
        // The comparison uses the rescaled score: 90 against a passscore of 60 gives passed = 1.
        int passed =escapedscore >= passscore ?1:0 ;
        ds.setValue(0,"passed",passed);

        // With showresult_escape set to 1, the displayed result becomes a band label instead of
        // the number.
        if(config.getInt("showresult_escape",0)==1)
        {
            //设置了折算成绩
            JSONArray set = new JSONArray(config.getString("result_escape_set",""));
            // Fallback when no band matches: the double as text, for example "90.0".
            String s =  escapedscore +"";
            for(int i=0;i<set.length();i++)
            {
                int score1 = FF.String2Int(set.getJSONObject(i).getString("score1",""));
                int score2 = FF.String2Int(set.getJSONObject(i).getString("score2",""));
                if(escapedscore>=score1 && escapedscore<score2)
                {
                    s = set.getJSONObject(i).getString("result","");
                    break;
                }
            }
            ds.setValue(0,"scoreshow",s);
        }else
        {
            //没有设置折算成绩，考试成绩就用分数
            ds.setValue(0,"scoreshow",escapedscore);
        }
    }


    /**
     * Does one candidate's first grading pass. The result row must be submitted, not yet
     * evaluated, and have no answerpaper rows. teacherid only chooses who receives the log
     * messages. Returns success false with the reason when any check fails.
     */
    public JSONObject eval(int examid,int userid,int teacherid)//给考生某场考试评分
    {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "+ExamSet.$TABLE);
            ds.retrieve("id="+examid);
            if(ds.getRowCount()!=1) throw new Exception("考试设置已经不存在");

            String userShowName = User.UserID2ShowName(userid);

            JSONObject config = FF.dataStoreRow2JSONObject(ds);
            int paperpolicyid = ds.getInt(0, "paperpolicyid");

            int paperCount = ds.getInt(0, "papercount");
            ds.getInt(0, "totalminute");


            //首先必须是已经交卷了
            JSONObject json= Exam.getMyDoingPageNo(con,examid,userid,paperCount,false);
            int paperNo = json.getInt("paperno",1);


            ds = DataStoreFactory.newDataStore(con, "select * from edu_exam_result" );
            ds.retrieve("userid="+userid+"  and  examid="+examid);
            ds.setUpdateProperty("edu_exam_result", "id", "*", "id");

            // Reads row 0, which assumes a result row exists for this candidate.
            if(ds.getInt(0,"issubmitted")==0)
                throw new Exception(userShowName+"没有交卷，暂时不对答卷纸做处理。 ");

            if(ds.getInt(0,"isevaled")==1)
                throw new Exception(userShowName+"已经评分完成。 ");

            // Any existing answerpaper row means the sheet was already expanded. This check keeps
            // a second run from inserting duplicate items.
            if(FF.GetIntFromSQL(con, " select count( *) from  edu_exam_answerpaper where  examid="+examid+" and userid="+userid)>0)
                throw new Exception(userShowName+"答卷纸已经做了预处理，不需要再次处理。 ");

            log(teacherid, "正在对"+userShowName+"的答卷做预处理...");

            DataStore_2 dsAnswer = DataStoreFactory.newDataStore(con, "select * from edu_exam_answerpaper");
            dsAnswer.setUpdateProperty("edu_exam_answerpaper","id","*|~id","id");

            BDB db = new BDB();
            String contentKey = EducUtil.getPaperContentKey(examid,paperpolicyid,paperNo);
            db.get(contentKey);

            String typeDefineKey =  EducUtil.getPaperTypeDefineKey(examid,paperpolicyid,paperNo);
            db.get(typeDefineKey);

            // The candidate's answer sheet is read from the BDB store under a key built from exam
            // and user, and the store is closed right after reading.
            String answerKey = EducUtil.getAsnserPaperKey(examid, userid);
            String answerPaper = db.get(answerKey);


            db.close();


            JSONObject ans = null;
            // A missing or unparsable sheet becomes an empty object, which produces no item rows
            // and leads to the no-show branch below.
            try
            {
                ans = new JSONObject(answerPaper);
            }catch (Exception e)
            {
                 ans = new JSONObject();
            }


            Iterator it = ans.keys();
            boolean allEvaled = true;
            double finalScore = 0;
            // Each value is itself a JSON string for one item, holding library and item ids, type,
            // the candidate's answer, the standard answer and the item score.
            while(it.hasNext())
            {
                String key = (String)it.next();
                String s = ans.getString(key,"");
                JSONObject item=null;
                try
                {
                    item = new JSONObject(s);
                }catch (Exception e)
                {
                    item = new JSONObject();
                }

                // Inserts a new row and fills it at the index the call returns.
                int row = dsAnswer.insertRow(99999);
                dsAnswer.setValue(row,"userid",userid);
                dsAnswer.setValue(row,"examid",examid);
                dsAnswer.setValue(row,"paperno",paperNo);
                dsAnswer.setValue(row,"libraryid",item.getString("libraryid",""));
                dsAnswer.setValue(row,"itemid",item.getString("itemid",""));
                dsAnswer.setValue(row,"itemtype",item.getString("itemtype",""));
                JSONObject obj = item.getJSONObject("answer");
                dsAnswer.setValue(row,"useranswer",obj.toString());
                obj = item.getJSONObject("standardanswer");
                dsAnswer.setValue(row,"itemanswer",obj.toString());

                // The item score defaults to 0 when absent.
                dsAnswer.setValue(row,"itemscore",item.getDouble("score",0));
                // Sets evaled to 1 only for supported types, so other items wait for evalItem. An
                // answer that cannot be parsed in the true/false or single-choice scorers throws
                // to the catch below, and then nothing is saved.
                evalScore(dsAnswer,row);

                finalScore +=dsAnswer.getDouble(row,"userscore");

                // With no items the flag stays true, so an empty sheet is finalized with a score
                // of 0.
                allEvaled = allEvaled &&dsAnswer.getInt(row,"evaled")==1;
            }

            // Only when every item was auto-scored is the result computed now. Otherwise it is
            // done by evalItem after the last manual score.
            if(allEvaled)
            {
                //考试成绩全部是由客观题的判题进行自动阅卷的话，直接计算。
                examResultCheck(con,ds, examid, userid, finalScore, paperpolicyid, config);
                double escapedscore = ds.getDouble(0,"escapedscore");

                if(dsAnswer.getRowCount()==0)
                     log(teacherid, "本次考试，"+userShowName+"缺考，得0分...");
                else
                     log(teacherid, "本次考试全部都是客观题，"+userShowName+"得分："+escapedscore);

            }

            // The result row is saved first, then the generated item rows; either failure returns
            // the store's error message.
            if(!ds.update(true)) throw new Exception("保存考试成绩异常："+ds.getError().getMessage());
            if(!dsAnswer.update(true)) throw new Exception("生成答卷记录发生异常："+dsAnswer.getError().getMessage());

            return ret;
        }
        catch (Exception e)
        {
            // Guard messages reach the teacher here, which is how autoEval shows why a candidate
            // was skipped.
            log(teacherid, e.getMessage());
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        }finally
        {
            dbf.ReleaseConnection(con);
        }
    }



    /**
     * Resets evaled to 0, then dispatches on the upper-cased, trimmed type code: PD (true/false),
     * DX (single choice) and FX (multiple choice). Any other code returns false and leaves the
     * item unscored for manual grading.
     */
    public static boolean evalScore(DataStore_2 ds,int row)
    {
        boolean success = true;
        ds.setValue(row,"evaled",0);
        String itemtype = ds.getString(row,"itemtype").toUpperCase().trim();
        if(itemtype.equals("PD"))
            success = evalScore_PD(ds,row);
        else if (itemtype.equals("DX"))
            success = evalScore_DX(ds,row);
        else if (itemtype.equals("FX"))
            success = evalScore_FX(ds,row);
        else
            success = false;
        //todo:其余题型处理..
        return success;
    }

    /**
     * Compares the boolean answer field. Both sides default to true, so a missing field on both
     * sides counts as correct. All or nothing; always returns true.
     */
    public static boolean evalScore_PD(DataStore_2 ds,int row)//判断题评分
    {
        ds.setValue(row,"teacherid",0);
        ds.setValue(row,"evaldate",new Date());
        ds.setValue(row,"evaled",1);
        // A parse failure here is not caught and leaves the method.
        JSONObject userAnswer = new JSONObject(ds.getString(row, "useranswer"));
        JSONObject standardAnswer = new JSONObject(ds.getString(row, "itemanswer"));

        if(userAnswer.getBoolean("answer",true)==standardAnswer.getBoolean("answer",true))
        {
            //答案是正确的
            double f = ds.getDouble(row,"itemscore");
            ds.setValue(row,"userscore",f);
            ds.setValue(row,"rightpercent",100);
            ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,"回答正确，得"+f+"分"));
        }else
        {
            //答案是错误的
            ds.setValue(row,"userscore",0);
            ds.setValue(row,"rightpercent",0);
            ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,"回答错误，不得分"));
        }
        return true;
    }

    /**
     * Exact, case-sensitive string comparison of the answer field. Both sides default to empty, so
     * two missing answers count as equal.
     */
    public static boolean evalScore_DX(DataStore_2 ds,int row)//单选题评分
    {
        ds.setValue(row,"teacherid",0);
        ds.setValue(row,"evaldate",new Date());
        ds.setValue(row,"evaled",1);
        JSONObject userAnswer = new JSONObject(ds.getString(row, "useranswer"));
        JSONObject standardAnswer = new JSONObject(ds.getString(row, "itemanswer"));

        if(userAnswer.getString("answer","").equals(standardAnswer.getString("answer","")))
        {
            //答案是正确的
            double f = ds.getDouble(row,"itemscore");
            ds.setValue(row,"userscore",f);
            ds.setValue(row,"rightpercent",100);
            ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,"回答正确，得"+f+"分"));
        }else
        {
            //答案是错误的
            ds.setValue(row,"userscore",0);
            ds.setValue(row,"rightpercent",0);
            ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,"回答错误，不得分"));
        }
        return true;
    }

    /**
     * Partial credit applies only when every chosen option is in the standard answer. For example,
     * standard [A,B,C], chosen [A,B] and item score 3 give rightpercent 67 and a score of 3*2/3 =
     * 2.0. Any wrong choice gives 0.
     */
    public static boolean evalScore_FX(DataStore_2 ds,int row)//复选题评分：选对但没选全的按比例得分，选错不得分
    {

        ds.setValue(row,"teacherid",0);
        // The score is preset to 0 so every failure path below leaves a defined score.
        ds.setValue(row,"userscore",0);
        ds.setValue(row,"evaldate",new Date());
        ds.setValue(row,"evaled",1);
        try{
            JSONObject useranswer = new JSONObject(ds.getString(row,"useranswer"));
            JSONArray userAnswer = useranswer.getJSONArray("answer");
            JSONObject itemAnswer = new JSONObject(ds.getString(row,"itemanswer"));
            JSONArray standardAnswer = itemAnswer.getJSONArray("answer");


            ArrayList usetAns = userAnswer.toArrayList();
            ArrayList standAns = standardAnswer.toArrayList();

            // An empty choice passes this subset test and scores 0 through the not-complete
            // branch. Duplicates count toward the size: chosen [A,A] against [A,B] has equal sizes
            // and gets full marks.
            if(standAns.containsAll(usetAns))
            {
                int n1 = usetAns.size();
                int n2 = standAns.size();
                if(n1==n2)
                {
                    //答案是正确的
                    double f = ds.getDouble(row,"itemscore");
                    ds.setValue(row,"userscore",f);
                    ds.setValue(row,"rightpercent",100);
                    ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,"回答正确，得"+f+"分"));
                }else
                {
                    double f = ds.getDouble(row,"itemscore");
                    // The percentage is rounded to whole numbers and the score to two decimals,
                    // from the same ratio n1/n2.
                    ds.setValue(row,"rightpercent",FF.round(n1*100.0/n2,0));
                    ds.setValue(row,"userscore",FF.round(f*n1/n2,2));
                    ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,"没有选全，得"+FF.round(f*n1/n2,2)+"分"));
                }
            }else
            {
                ds.setValue(row,"userscore",0);
                ds.setValue(row,"rightpercent",0);
                ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,"选择了错误答案，不得分"));
            }

        }catch (Exception e)
        {
            ds.setValue(row,"userscore",0);
            ds.setValue(row,"rightpercent",0);
            ds.setValue(row,"evaltip", EducUtil.buildEvalTip(0,e.getMessage()));
        }
        return true;
    }




    /**
     * Pages the exams the caller grades, excluding disabled and simulated ones, newest start date
     * first, three per page.
     */
    public JSONObject getExamEvalListNow(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(request);

        Connection con = null;
        try {

            int PageNo = p.getInt("page", 1);
            con = dbf.getConnection();

            String sql = "select  id ,  name ,  startdate,  enddate,  totalminute,   summary  , examinee_count  from edu_exam_set  " +
                    " where  disabled=0  and issimulate=0 and    exists ( select id from edu_exam_evalteacher where  edu_exam_evalteacher.userid="+user.getId()+"" +
                    "  and  edu_exam_evalteacher.examid=edu_exam_set.id )  order by startdate desc ";

            DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);

            int pc = 3;
            // Skips (page−1)*3 rows and fetches 3. The page count uses integer division: 7 exams
            // give (7−1)/3+1 = 3 pages, and 0 exams give 1.
            ds.ignoreTopRow((PageNo - 1) * pc);
            ds.setOnceRetrieveCount(pc);
            ds.retrieve();
            int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
            // A page past the end is clamped to the last page and fetched again.
            if (PageNo > PageCount) {
                PageNo = PageCount;
                ds.ignoreTopRow((PageNo - 1) * pc);
                ds.retrieve();
            }

            user.getId();

            JSONArray ar = new JSONArray();
            java.util.Date now =  new Date();
            DateTool dt = new DateTool();
            for(int i=0;i<ds.getRowCount();i++)
            {
                JSONObject obj = new JSONObject();
                int examid = ds.getInt(i,"id");
                ArrayList userList = EducUtil.getEvalTeacherOfExam(con, examid);
                obj.put("id",examid);
                obj.put("name",ds.getString(i,"name"));
                obj.put("summary",ds.getString(i,"summary"));
                obj.put("startdate",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i,"startdate")));
                obj.put("enddate",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i,"enddate")));
                obj.put("totalminute",ds.getInt(i,"totalminute"));
                obj.put("examinee_count",ds.getInt(i,"examinee_count"));
                // canEval uses the same enddate plus totalminute cut-off as autoEval. Here enddate
                // gets no default when it is null.
                int totalMinute = ds.getInt(i, "totalminute");
                java.util.Date enddate = ds.getDate(i, "enddate");
                enddate = dt.nextDate(enddate, totalMinute, "minute");
                //到处考试结束时间点
                obj.put("canEvalDate",FF.Get_yyyyMMdd_HHmm_FormatedDate(enddate));
                obj.put("canEval", enddate.before(now));


                // The assigned teachers are shown as one joined name string.
                obj.put("teachers",this.buildTeacherNameList(userList));

                ar.put(obj);
            }

            ret.put("list", ar);
            String url = "search";
            ret.put("navigateHTML", FF.BuildPageNavigateHTML2(PageNo, pc, 5, PageCount, url));
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Joins show names with a full-width comma between them and none at the end. An empty list
     * gives an empty string. Each element must be an Integer, or the cast throws
     * ClassCastException.
     */
    public String buildTeacherNameList(ArrayList list)
    {
        StringBuffer sb = new StringBuffer();
        int n = list.size();
        for(int i=0;i<n;i++)
        {
            int userid = (Integer)list.get(i);
            String userName = User.UserID2ShowName(userid);

            sb.append(userName);
            if(i<n-1) sb.append("，");

        }
        return sb.toString();
    }


    /**
     * Needs p.id, the exam, and the caller to be one of its evaluating teachers. Returns the exam
     * name, the force-submit flag, five status counts and one page of candidates.
     */
    public JSONObject getStudentList(JSONObject p)
    {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(request);

        Connection con = null;
        try {
            int PageNo = p.getInt("page", 1);
            int id = p.getInt("id",0);
            con = dbf.getConnection();
            if(!EducUtil.isEvalTeacherOfExam(con,user.getId(),id)) throw new Exception("不是阅卷人，不允许操作。");

            DataStore_2 dsSet = DataStoreFactory.newDataStore(con, "select  * from  "+ExamSet.$TABLE);
            dsSet.retrieve("id="+id);
            // Reads row 0 without checking that the exam exists.
            ret.put("examname",dsSet.getString(0,"name"));
            int totalMinute = dsSet.getInt(0, "totalminute");
            Date enddate = dsSet.getDate(0, "enddate");
            if (enddate == null) enddate = new java.util.Date();
            DateTool dt = new DateTool();
            enddate = dt.nextDate(enddate, totalMinute, "minute");
            //到处考试结束时间点
            java.util.Date now =  new Date();

            // canForceSubmit uses the same cut-off as examOver in autoEval.
            ret.put("canForceSubmit",enddate.before(now));


            int c = FF.GetIntFromSQL(con,"select count(*) from edu_exam_result where  examid="+id);//应考人数
            ret.put("c0",c);
            // Includes no-shows, because autoEval marks them as submitted.
            c = FF.GetIntFromSQL(con,"select count(*) from edu_exam_result where  examid="+id+"  and  issubmitted=1");//已交卷（包括缺考的）
            ret.put("c1",c);
            c = FF.GetIntFromSQL(con,"select count(*) from edu_exam_result where  examid="+id+"  and  issubmitted=0  and  firstlogindate  is null ");//缺考人数，就是没有登录做开始考试的。显然还没到考场。或者完全没来。
            ret.put("c2",c);
            c = FF.GetIntFromSQL(con,"select count(*) from edu_exam_result where  examid="+id+"  and  issubmitted=0  and  not (firstlogindate  is null) ");//已进入考场，还没交卷
            ret.put("c3",c);
            c = FF.GetIntFromSQL(con,"select count(*) from edu_exam_result where  examid="+id+"  and  issubmitted=1  and  isevaled=0  ");//已交卷，还等待评阅考卷
            ret.put("c4",c);



            // examstate and examstatetip are constant placeholder columns, filled in the loop
            // below. The left join keeps unlocked rows with a null teacher name, and the plain
            // join keeps only results that have a matching user row.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  a.id , a.userid , a.isevaled,  a.examid, a.escapedscore,a.issubmitted" +
                    "  , a.firstlogindate , a.locking , c.showname as lockingteachername , " +
                            " b.showname , b.name  , 0  as examstate, '' as  examstatetip " +
                    "  from   " +
                            " edu_exam_result a  left join news_user c on (a.lockingteacherid=c.id)  , news_user b " +
                            " where  a.examid="+id+"" +
                    "  and a.userid=b.id  order by  b.showname asc ");
            // Forty per page. Unlike the exam list, a page past the end is not clamped and simply
            // returns no rows.
            int pc = 40;
            ds.ignoreTopRow((PageNo - 1) * pc);
            ds.setOnceRetrieveCount(pc);
            ds.retrieve();

            //examstate：1已交卷 2未进考场 0考试中
            for(int i=0;i<ds.getRowCount();i++)
            {
                // Uses the same classification as autoEval: submitted gives 1, never logged in
                // gives 2, otherwise 0 (in progress).
                if(ds.getInt(i,"issubmitted")==1)
                {
                    ds.setValue(i,"examstatetip","已交卷");
                    ds.setValue(i,"examstate",1);
                }  else
                {
                    if(ds.getValue(i,"firstlogindate")==null)
                    {
                        ds.setValue(i,"examstatetip","未进考场");
                        ds.setValue(i,"examstate",2);
                    }   else
                    {
                        ds.setValue(i,"examstatetip","考试中");
                        ds.setValue(i,"examstate",0);
                    }

                }
            }


            int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
            ret.put("list", FF.dataStore2JSONArray(ds));
            String url = "search";
            ret.put("navigateHTML", FF.BuildPageNavigateHTML2(PageNo, pc, 5, PageCount, url, "center"));
            return ret;
        }catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }



    /**
     * Clears the lock flag and lock owner on the result row of p.userid in exam p.id.
     */
    public JSONObject unLockEval(JSONObject p)
    {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        User.getUserFromRequest(request);
        Connection con = null;
        try {
            int examid = p.getInt("id",0);
            int studentID = p.getInt("userid",0);
            con = dbf.getConnection();
            FF.SafeExecute(con," update edu_exam_result  set  locking=0 ,  lockingteacherid=0  where  examid="+examid+"" +
            "  and  userid="+studentID);

            return ret;
        }catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }


}
