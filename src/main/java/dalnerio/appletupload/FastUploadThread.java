/*
 * Uploads a local file to the server on a background thread and reports progress through the
 * owning applet. run first sends a FileQuery RPC to FileConfirm with the name, path, size and
 * check flags. A failed reply shows the error and stops. If a file with that name exists, the user
 * picks resume, overwrite or cancel. The file is then read in FileBlockSize chunks, and each chunk
 * goes out as its own gzip-compressed request to UploadToMyFolder, which answers with a serialized
 * RPCParameter. UploadStart runs before the transfer, and UploadEnd runs in finally after any
 * transfer attempt.
 */
package dalnerio.appletupload;

import sollevex.RPC;
import sollevex.RPCParameter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class FastUploadThread extends Thread {    String fileName;
    boolean OnInternat;
    FastUpload applet;
    String ToPath;
    String Tip ;
    String reName;
    int UserID;
    int subjectID;
    int needCheckType;
    int needCheckSize;
    

    /**
     * Only stores the arguments; nothing is sent until the thread runs.
     */
    public FastUploadThread(FastUpload fastUpload,
                            String file, String topath,
                            boolean isOnInternat, String rename, int subjectId,
                            int needCheckType_, int needCheckSize_, int userid) {
       fileName = file;
       OnInternat = isOnInternat;
       applet = fastUpload;
       ToPath = topath;
       reName = rename;
       subjectID = subjectId;
       needCheckType = needCheckType_;
       needCheckSize = needCheckSize_;
       UserID = userid;
    }
    public void run(){

         File theFile = new File(fileName);

         RPCParameter rp = new RPCParameter();
         rp.put("filename", reName);
         rp.put("topath", ToPath );
         rp.put("filesize", theFile.length());
         rp.put("subjectid", subjectID);
         rp.put("needchecktype", needCheckType);
         rp.put("needchecksize", needCheckSize);
         rp.put("userid", UserID);
         String newFileName = reName;
         long IgnoreSize = 0;
         // The reply replaces rp. Returning on failure happens before UploadStart, so UploadEnd is
         // not called on that path.
         rp = RPC.Call( applet.HomeURL + "servlet/IM.server.FileConfirm", "FileQuery", rp);
         if (!rp.Success) {
             String info = rp.ErrorText;
            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(applet), info, "提示", JOptionPane.WARNING_MESSAGE);
            return ;
         } else {
             if( rp.get("exist",true) ){
                 int result=JOptionPane.showConfirmDialog(JOptionPane.getFrameForComponent(applet),"在该目录中已经存在名称为[" +
                                      reName + "]的文件" +
                                      "\n接着续传请点击[是] ，\n覆盖文件请点击[否]，\n结束操作请点击[撤消]",
                                      "提示",
                                      JOptionPane.YES_NO_CANCEL_OPTION);

                 // Closing the dialog yields CLOSED_OPTION, which matches none of the three
                 // branches, so the upload goes on with IgnoreSize 0, the same as overwrite.
                 if(result==JOptionPane.CANCEL_OPTION){
                            return;
                 }
                 if(result==JOptionPane.NO_OPTION){

                            Tip = "上传文件";
                 }
                 if( result==JOptionPane.YES_OPTION) {

                            Tip = "续传文件";
                            // On resume, the server-reported size of the existing file becomes the
                            // number of local bytes to skip.
                            IgnoreSize = rp.get("filesize",0);
                 }
             } else {
                 Tip = "上传文件";
                 IgnoreSize = 0;
             }

         }
           long fileSize ;
          fileSize = theFile.length();
          applet.UploadStart();
          try{

             this.sleep(1000);
             FileInputStream fis = new FileInputStream(theFile);
             boolean readOver = false;
             long hadRead = 0;
             Date startTime = new Date();
             long timeCost = 0;

             // Skipping IgnoreSize bytes makes the first chunk start where the existing server
             // file ends.
             fis.skip(IgnoreSize);
             // A new connection is opened for every chunk, and its URL carries only the path and
             // name, with no offset.
             while(!readOver){

                String servletURL = applet.HomeURL + "servlet/dalnerio.UploadToMyFolder?topath=" + java.net.URLEncoder.encode( ToPath,"UTF-8") + "&name=" + java.net.URLEncoder.encode(newFileName,"UTF-8");
                java.net.URL url = new java.net.URL(servletURL);
                System.out.println( ToPath );
                System.out.println( servletURL );
                System.out.println( newFileName );
                java.net.URLConnection urlcon = url.openConnection();
                urlcon.setRequestProperty("Content-Type", "application/octet-stream");
                urlcon.setDoOutput(true);
                urlcon.setUseCaches(false);

                java.util.zip.GZIPOutputStream  gos = new java.util.zip.GZIPOutputStream (urlcon.getOutputStream());
                BufferedOutputStream bos = new BufferedOutputStream(gos);
                int once = applet.FileBlockSize;
                byte[] buffer = new byte[once];
                int actually=0;
                int readTimes=0;
                // Elapsed seconds are clamped to 1 to avoid dividing by zero. The speed is
                // measured before the current chunk is read. For example, 3145728 bytes sent in 2
                // seconds gives FileSize(1572864), which is "1.5MB/s".
                timeCost = (new Date().getTime() - startTime.getTime()) / 1000;
                if (timeCost <= 0) {
                      timeCost = 1;
                }

                String speed = FileSize(hadRead / timeCost) + "/s";
                actually = fis.read(buffer);
                // read returns -1 at end of file, so an empty file, or one fully skipped, ends the
                // loop before the percentage division runs.
                if(actually<=0){
                  readOver = true;
                  break;
                }
                readTimes++;
                hadRead += actually;

                // Skipped bytes count as done. With fileSize 1000, IgnoreSize 400 and hadRead 300,
                // the result is 70%.
                int percent = (int) ((hadRead + IgnoreSize) * 100 / fileSize);

                applet.SetTipInfo("完成了" + String.valueOf(percent) + "%，速度是" +
                                          speed);

                this.sleep(1);
                bos.write(buffer, 0, actually );
                 bos.flush();

                 // Closing the buffered stream also finishes the GZIP stream and writes its
                 // trailer, which must happen before the reply is read from the same connection.
                 bos.close();
                gos.close();

                java.util.zip.GZIPInputStream gs = new java.util.zip.GZIPInputStream(urlcon.getInputStream());
                java.io.ObjectInputStream ois = new java.io.ObjectInputStream(new java.io.BufferedInputStream(gs));
                RPCParameter ret = (RPCParameter) ois.readObject();
                ois.close();

             }

             fis.close();
             applet.SetTipInfo("文件上传完成");


             this.sleep(1000);


          }catch(Exception e){
              // Any I/O or interruption error only prints its message; finally still calls
              // UploadEnd.
              System.out.println(e.getMessage());
          }finally{
              applet.UploadEnd();

           }


     }

    /**
     * Anything under 1024 bytes always shows as "1KB". Larger values get one decimal with
     * grouping, for example 1536 gives "1.5KB" and 2621440 gives "2.5MB".
     */
    public static String FileSize(double fl) {
        DecimalFormat df = new DecimalFormat("###,###,###.0");
        String size;
        if (fl < 1024) {
          size = "1KB";
        } else if (fl < 1024 * 1024) {
          size = df.format(fl / 1024) + "KB";
        } else{
         size = df.format(fl / (1024 * 1024)) + "MB";
        }
        return size;
    }
}
