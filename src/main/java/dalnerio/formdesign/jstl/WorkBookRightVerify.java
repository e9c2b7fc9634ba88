/*
 * Works out a user's permissions and paths for a workbook template from the request. For "form"
 * templates only users with role 1 can edit and view, and the upload and template paths are set.
 * For "wss" templates a file path is found from the file parameter or the encrypted id. Users for
 * whom FileManage.isMyPath holds get edit and view, and others get view only. canDBDesign comes
 * from the user info key "wssdbdesign" being "1". Any other type leaves canEdit and canView false.
 */
package dalnerio.formdesign.jstl;

import IM.util.Tools;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.util.Escape;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.FileManage;
import dalnerio.util.FF;

public class WorkBookRightVerify{
	
	public boolean canEdit,canView,canDBDesign;
	public String type,id,name,uploadToPath,templateRootPath;
	private String realPath;
	public WorkBookRightVerify(HttpServletRequest req){
		canEdit=false;
		canView=false;
		this.type="";
		this.id="";
		this.name="";
		this.uploadToPath="";
		this.realPath="";
		User user=User.getUserFromRequest(req);
		canDBDesign=User.getUserInfo(user.getId(),"wssdbdesign").equals("1");
		this.templateRootPath="flowform"+System_BaseInfo.GetFlowFormSubPath();
		type=FF.GetStringFromRequest(req,"ttype","");
		// ttype takes priority. Otherwise the "type" parameter is used, defaulting to "form".
		if (type.equals("")){
			type=FF.GetStringFromRequest(req,"type","form");
		}
		id=FF.GetStringFromRequest(req,"id","");
		if (type.equals("form")){
			canEdit=(user.getRole()==1);
			canView=canEdit;
			uploadToPath="{flowformroot}/"+user.getUnit()+"/"+id+"/doc";
			realPath=LoadFlowFormConfig.getTemplatePath(user.getUnit(),id,type);
		}else if (type.equals("wss")){
			String file=FF.GetStringFromRequest(req,"file","");
			// A file starting with any of the three MyDir prefixes is cut by the length of
			// MyDir.mine and decrypted with MyDir.key.
			if (file.startsWith(MyDir.mine) || file.startsWith(MyDir.netRoot) || file.startsWith(MyDir.recyclePrefix)){
				file=file.substring(MyDir.mine.length());
				file=Tools.DecryptString(file,MyDir.key);
			}
			// file and id are kept in step. With no file, id is decrypted into the path. Otherwise
			// id is rebuilt by encrypting file, so later lookups by id match the file that was
			// checked.
			if (file.equals("")){
				file=FF.DecryptString(id,FF.getEncryptKey());
			}else{
				id=FF.EncryptString(file,FF.getEncryptKey());
			}
			
			Connection con=null;
      		DBF dbf=DBF.getInstance();
			try{
				con=dbf.getConnection();
				if(!FileManage.isMyPath(con,file,user)){
					canEdit=false;
					canView=true;
				}else{
					canEdit=true;
					canView=true;
				}
				name=LoadFlowFormConfig.getWorkBookTemplateName(con,id,type);
			}catch(Exception e){
				canEdit=false;
				return;
			}finally{
				dbf.ReleaseConnection(con);
			}
			
			
		}
	}

	/**
	 * For form templates this reads doc/doc.htm under the template path, puts a fixed prompt in
	 * place of empty content and escapes the result with Escape.escape. Any other type gets a
	 * fixed placeholder text.
	 */
	public String getDocumentContent(){
		if (type.equals("form")){
			String file=realPath+"/doc/doc.htm";
			String s=FF.ReadFile(file);
			if (s.equals("")){
				s="请在此撰写此模板的说明文档，或上传与本模板相关的文件";
			}
      		s=Escape.escape(s);
			return s;
		}
		return "有待处理";
	}

}
