/*
 * Stamps a faint diagonal text watermark onto PDF pages. createImage renders the text onto a
 * 400x400 translucent PNG saved under a GUID name in a temp directory and returns its path.
 * addStamp loads that PNG with iText and places it three times on each page over the content. It
 * writes the result to a separate output file and then deletes the temp image. main runs one
 * sample stamp whose label ends with a formatted timestamp.
 */
package pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

import jun.db.impl.DataStoreFactory;

import dalnerio.util.FF;

public class PDF_addstamp {
	public static void main(String arg[]){
		
		String info="张三  "+FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date());
		addStamp("d:/temp/设计模式精简手册.pdf",info,"d:/temp","d:/temp/a.pdf",true);
		
		System.out.println("ok");
	}
	
	public static  String createImage(String info,String tempPath) {
		
		int w=400;
		int h=400;
		
        BufferedImage  img=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g=(Graphics2D)img.getGraphics();
        // The first graphics context only supplies the device configuration; the translucent image
        // keeps undrawn areas transparent in the PNG.
        img = g.getDeviceConfiguration()
                .createCompatibleImage(w, h, Transparency.TRANSLUCENT);
        g.dispose();
        g = img.createGraphics();
        g.setColor(Color.black);
 
        // Alpha 0.1 draws the text at 10% opacity, so the page stays readable under it.
        AlphaComposite ac3 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);
        g.setComposite(ac3); 
      
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON); 
        // Text up to 16 characters gets size 36 because the ratio is clamped to 1; 24 characters
        // give 36/1.5 = 24, and 32 give 18.
        int fontSize=(int)(36.0/Math.max(1.0, info.length()/16.0));
        g.setFont(new Font("黑体", Font.BOLD, fontSize)); 
        g.rotate(-Math.PI/4);
 
        // After the -45 degree rotation, (-200,300) maps to about (71,354) in image pixels, so the
        // text starts low-left and rises to the upper right.
        g.drawString(info, -200,300);  
        String fileName="";
		try {
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			BufferedOutputStream bos=new BufferedOutputStream(bo);
			
			ImageIO.write(img, "png", bos);
			bos.flush();
			bos.close();
			
			byte[] ret=bo.toByteArray();
			File file=new File(tempPath,DataStoreFactory.newGUID()+".png");
			fileName=file.getPath();
			FileOutputStream fos = new FileOutputStream(file);   
		    fos.write(ret);   	
		    fos.close();
 
		} catch (Exception e) {
			// on failure the path computed so far is returned
		} finally {
			g.dispose();
		}
		return fileName;
	}	
	public static void addStamp(String pdfPath,String info,String tempPath,String sPdfPath,boolean everyPage){

		PdfReader reader=null;
		PdfStamper stamp=null;
		Image img=null;
		String imgFile="";
		try{
			reader=new PdfReader(pdfPath);
			stamp=new PdfStamper(reader,new FileOutputStream(sPdfPath));	
			imgFile=createImage(info,tempPath);
			// If createImage failed and returned an empty path, this throws and the catch below
			// logs it.
			img=Image.getInstance(imgFile);
			
			// Page 1's size is used for every page, so placement assumes uniform page sizes.
			float pdfWidth=reader.getPageSize(1).getWidth();
			float pdfHeight=reader.getPageSize(1).getHeight();
			float imgWidth= img.getWidth();
			float imgHeight=img.getHeight();
			
			
			// Positions are lower-left corners; for a 595x842 page and a 400x400 image, x=97 and
			// the copies sit at y=450, 221 and -50, the last partly below the page.
			int x=(int)((pdfWidth-imgWidth)/2);
			int y1=50;
			float y2=(pdfHeight-imgHeight)/2;
			int y3=-50;
			
			
			int N=reader.getNumberOfPages();
			
			if (everyPage){
				for (int i=1;i<=N;i++){
					
					// The over-content layer draws the watermark above the existing page content.
					PdfContentByte under=stamp.getOverContent(i);
					// One Image object is reused, so its position must be set before each
					// addImage.
					img.setAbsolutePosition(x,y1+imgHeight);
					under.addImage(img);
					img.setAbsolutePosition(x,y2);
					under.addImage(img);
					img.setAbsolutePosition(x,y3);
					under.addImage(img);
					
				}
				
			}
			
		}catch(Exception e){
			FF.log(FF.exceptionMessage(e));
		}finally{
			
			// Runs whether or not stamping succeeded, so the temp PNG is removed on either path.
			FF.DeleteFile(imgFile);	
			
			// Closing the stamper writes out the finished PDF; without it the output file would be
			// incomplete.
			if (stamp!=null) {
				try {
					stamp.close();
				} catch (DocumentException e) {
					FF.log(FF.exceptionMessage(e));
				} catch (IOException e) {
					FF.log(FF.exceptionMessage(e));
				}
			}
			
		}
	}
	

}
