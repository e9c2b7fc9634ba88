/*
 * Packs a file or directory tree into a zip stream and unpacks a zip archive into a directory.
 * Both zip overloads wrap their output in a ZipOutputStream and pass it to the recursive
 * zip(ZipOutputStream, File, String), then close it. That method writes one entry per directory
 * and per file, building each name from the base prefix. Paths go through
 * Encoding.FileName4ReadWrite before files are opened.
 */
package dalnerio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import dalnerio.Encoding;

/**
 * 按照传入的 文件夹，或者文件打成一个zip包。
 * 
 */
public class DirZip {
    /**
     * 把文件夹或者文件打成zip包，写到传入的输出流中。
     * 条目名称不带上文件夹本身的名字。
     */
    public static void zip(OutputStream output,String inputFile) throws Exception{

        // Closing this stream at the end also closes the caller's output.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(output));
        
        String base=inputFile;
        int p=base.lastIndexOf(File.separator);
        if (p>0)
        {
        	base=base.substring(p+1);
        }
        
        zip(out,new File( Encoding.FileName4ReadWrite(inputFile) ), "");
        out.close();
    }
    
    
    /**
     * 
     * @param zipFileName
     * @param inputFile  文件夹或者文件的名字。如果为文件夹，则文件夹及其内容都包含到zip包里
     * @throws Exception
     */
    public static void zip(String zipFileName,String inputFile) throws Exception{
    	 
        OutputStream output = new FileOutputStream(Encoding.FileName4ReadWrite(zipFileName));

        ZipOutputStream out = new ZipOutputStream(output);
        
        String base=inputFile;
        int p=base.lastIndexOf(File.separator);
        // Keeps only the last path segment as the base: /data/docs gives docs, with entries docs/
        // and docs/a.txt. A separator only at index 0 leaves the name unchanged.
        if (p>0)
        {
        	base=base.substring(p+1);
        }
        
        zip(out,new File( Encoding.FileName4ReadWrite(inputFile) ), base);
        out.close();
    }
    
    static void zip(ZipOutputStream out, File f, String base) throws Exception {
        if (f.isDirectory()) {
            File[] fl = f.listFiles();
            out.putNextEntry(new ZipEntry(base + "/"));
            // With an empty base children get no prefix, otherwise base/ is prepended; the
            // directory entry itself is still written, as "/" when base is empty.
            base = base.length() == 0 ? "" : base + "/";
            for (int i = 0; i < fl.length; i++) {
                zip(out, fl[i], base + fl[i].getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(base));
            BufferedInputStream in = new BufferedInputStream(
                new FileInputStream(f));
            int b;
            // Copies one byte at a time through the buffered stream until end of file.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
        }
    }
	
    /**
     * 把zip包解压到指定的目录。
     * 
     */
    public static void unzip(String zipFileName, String outputDirectory) throws Exception {

        ZipInputStream in = new ZipInputStream(new FileInputStream(Encoding.FileName4ReadWrite(zipFileName)) );
        
        ZipEntry z = in.getNextEntry();
        while(z != null){
        	System.out.println("unziping "+z.getName());
            // Only the last level of outputDirectory is created, and nested paths depend on their
            // directory entries coming before their files.
            File f=new File(outputDirectory);
            f.mkdir();

        	//是文件
        	if (!z.isDirectory()){
        		// Any existing file at that path is removed first, so the entry is written fresh.
        		FF.DeleteFile(outputDirectory+File.separator+z.getName());
                f=new File(Encoding.FileName4ReadWrite(  outputDirectory+File.separator+z.getName()));
                f.createNewFile();
                
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
                int b;
                // read returns -1 at the end of the current entry, not the end of the archive.
                while ((b=in.read())!=-1){
                    out.write(b);
                }
                out.close();
        	}
        	else
        	{//是目录
        		String name=z.getName();
        		// Drops the trailing slash that directory entry names carry.
        		name=name.substring(0,name.length()-1);
        		
        		System.out.println("name "+name);

        		f=new File(Encoding.FileName4ReadWrite(outputDirectory+File.separator+name));
        		f.mkdir();
        		System.out.println("mkdir "+outputDirectory+File.separator+name);
        	}
            z = in.getNextEntry();
        }
        in.close();
    }
 
    /**
     * Runs unzip on fixed paths and prints the stack trace of any failure.
     */
    public static void main(String[] temp){
        try {
			unzip("c:/a.zip", "c:/");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
}
