/*
 * Builds a Swing report panel with a menu bar, a toolbar holding two date fields and a search
 * button, and a DataForm, all placed by hand because the panel has no layout manager. The
 * constructor resolves the server base URL, builds the menus and toolbar, then calls CreateReport,
 * which fetches a column layout through GetRemoteDataStore and binds header, detail, trailer and
 * footer items to it. Remote data arrives from a servlet under HomeURL as a gzipped, serialized
 * HashMap. componentResized stacks the menu, toolbar and report vertically on each resize, and
 * SearchActionListener reads the date fields and the report to reload rows.
 */
package WiseReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import jun.db.core.DataStore_2;
import jun.df.Band;
import jun.df.DataForm;
import jun.df.DrawObject;

// 报表主面板
public class FormMain extends JPanel implements ComponentListener {
    /**
     * Must end with a slash, because GetRemoteDataStore appends the servlet path directly to it.
     */
    String HomeURL = "";
    String DataSource = "jdbc/wisestudio_oa";
    JMenuBar MenuBar;
    JToolBar ToolBar;

    // 默认初始化
    JTextField sle_rq1;
    /**
     * These are the start (sle_rq1) and end (sle_rq2) date fields. SearchActionListener reads them
     * directly and requires exactly ten characters in each.
     */
    JTextField sle_rq2;
    JButton jb_ok;
    /**
     * Shared 12-point plain font used for labels, menus, menu items and toolbar buttons.
     */
    java.awt.Font son = new java.awt.Font("宋体", java.awt.Font.PLAIN, 12);

    /**
     * The listener is registered first so that later resizes lay out the children. report must
     * exist before CreateReport runs, because CreateReport dereferences it.
     */
    public FormMain(String home) {
        addComponentListener(this);

        HomeURL=home;
        // 本地文件运行时使用默认服务器地址
        if (HomeURL.substring(0, 4).equals("file")) {
            HomeURL ="http://report-host.example:8080/";
        }

        InitMenuAndToolBar();

        report = new jun.df.DataForm();

        // The BorderLayout constraint has no effect because InitMenuAndToolBar set a null layout.
        // The report's bounds come from componentResized.
        this.add(report, BorderLayout.CENTER);

        // 报表内容
        CreateReport();
    }

    private void InitMenuAndToolBar() {
        try {
            // A failure to load this look and feel is ignored, and the current one stays in place.
            UIManager
                    .setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
        }

        // 自身
        setBounds(0, 0, 800, 600);
        // With a null layout, children are positioned only by explicit bounds, which
        // componentResized sets for the menu, toolbar and report.
        this.setLayout(null);

        // 主菜单
        MenuBar = createMenus();

        add(MenuBar);

        // 工具栏
        ToolBar = new JToolBar();
        add(ToolBar);

        sle_rq1 = new JTextField();
        sle_rq2 = new JTextField();
        jb_ok = CreateToolBarButton("查询");

        // 工具堂控件
        JLabel jl = new JLabel("起始日期：");
        jl.setBounds(50, 1, 100, 16);
        jl.setFont(son);
        ToolBar.add(jl);

        ToolBar.add(sle_rq1);
        sle_rq1.setBounds(120, 0, 100, 17);

        // The toolbar also uses absolute positions, so each control's setBounds fixes its place:
        // labels at x 50 and 280, fields at 120 and 360, and the button at 480.
        ToolBar.setLayout(null);
        Dimension d = new Dimension(30, 20);
        ToolBar.addSeparator(d);

        JLabel jl2 = new JLabel("终止日期：");
        jl2.setFont(son);
        jl2.setBounds(280, 1, 100, 16);
        ToolBar.add(jl2);

        sle_rq2.setBounds(360, 0, 100, 17);
        ToolBar.add(sle_rq2);

        ToolBar.addSeparator(d);
        jb_ok.setBounds(480, 0, 70, 19);
        ToolBar.add(jb_ok);

        // The search button reloads the report for the entered date range.
        jb_ok.addActionListener(new SearchActionListener(this));
    }

    public void CreateReport() {
        String sql = "select   billDate , billno , wldw_name ,zy_xsjh.ph   , sl, pz,gg, color , zlyq ,comment_ , hwmc , zy_xsjhyl.ph , plbfb from zy_xsjh , zy_xsjhyl where   zy_xsjh.id= zy_xsjhyl.pid";
        Band pHeader = report.Header();
        pHeader.SetHeight(80);
        report.Detail();

        // The always-false condition 1=3 matches no rows, so at start the report gets only the
        // store's columns to bind to. Rows are loaded when a search supplies a date range.
        DataStore_2 ds = GetRemoteDataStore(sql,"1=3");

        DataForm df = report;
        df.SetDataStore(ds);
        ds.createGroups("ph0 "); // 按批号分组
        ds.createAggregate(0, 1, "sl_sum", "sl"); // 统计每个批号的数量和

        // Adds one area of width 100 per store column, so the 13-column select gives 13 areas.
        for (int i=0; i<df.DataObject().getColumnCount(); i++) {
            df.Areas().AddArea(100);
        }
        // 标题
        df.Header().AddValue("title",0,-1,"销售计划流水帐",0,0,0,-20);
        DrawObject obj = df.Header().Item("title");
        obj.SetFontSize(24);
        obj.SetFontName("隶书");
        obj.SetHAlignment(2);
        obj.SetBorder(0);
        obj.SetAntialias(true);

        // 添加底部
        df.Trailers().AddTrailer();
        df.Trailers().AddTrailer();

        df.Trailers().Item(1).AddValue("sum",0,0,"小计",0,0,0,0);
        df.Trailers().Item(1).AddBind("sl_sum",5,0,"sl_sum",0,0,0,0);

        //背景
        df.Trailers().Item(1).AddValue("zzz",0,-1,"",0,0,0,0); // 背景
        df.Trailers().Item(1).Item("zzz").SetBackColor(new Color(240, 250, 230));
        df.Trailers().Item(1).SendToBottom("zzz");

        // 字段
        HashMap m = new HashMap();
        m.put("billdate","制单日期");
        m.put("billno","单据号");
        m.put("wldw_name","往来单位");
        m.put("ph","批号");
        m.put("pz","品种");
        m.put("gg","规格(股数/支数");
        m.put("color","色泽");
        m.put("zlyq","质量要求");
        m.put("sl","数量");
        m.put("comment_","备注");
        m.put("hwmc","原料名称");
        m.put("phph","原料批号");
        m.put("plbfb","配比");

        // The loop stops one short of the column count, so the last column (index 12 for the
        // 13-column select) gets no header caption and no detail binding, although it still has an
        // area.
        for (int i=0; i<df.DataObject().getColumnCount()-1; i++) {
            String s=df.DataObject().getColumnName(i);
            // 抬头绑定
            df.Header().AddValue(s,i,0,(String)m.get(s),0,-20,0,0);
            obj= df.Header().Item(s);
            obj.SetHAlignment(2);
            // 明细绑定
            df.Detail().AddBind(s,i,0,s,0,0,0,0);
            obj= df.Detail().Item(s);
            obj.SetEditable(false);
        }

        // 底部，合计数
        df.Footer().AddValue("count",0,-1,"",0,0,0,0);
        df.Footer().Item("count").SetTextColor(Color.BLUE);
    }

    JButton CreateToolBarButton(String caption) {
        return CreateToolBarButton(caption, "");
    }

    /**
     * With an empty image name, this makes a plain text button with the shared font and an etched
     * border.
     */
    JButton CreateToolBarButton(String caption, String imgName) {
        JButton ret;
        if (imgName.equals("")) {
            ret = new JButton(caption);
        } else {
            this.getClass().getClassLoader().getResource(
                    "WiseBillCenter/res/" + imgName);

            ret = null;
        }
        ret.setFont(son);
        ret.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        return ret;
    }

    /**
     * Builds four menus. Every item is created with a null action, so createMenuItem disables all
     * of them.
     */
    public JMenuBar createMenus() {
        JMenuBar menuBar = new JMenuBar();

        menuBar.getAccessibleContext().setAccessibleName(
                "MenuBar.accessible_description");

        JMenu fileMenu = menuBar.add(new JMenu("报表   "));
        fileMenu.setFont(son);

        createMenuItem(fileMenu, "导出报表", "", " ", null);
        createMenuItem(fileMenu, "导入报表", " ", " ", null);
        fileMenu.addSeparator();
        createMenuItem(fileMenu, "退出", " ", "退出", null);

        JMenu printMenu = menuBar.add(new JMenu("打印    "));
        printMenu.setFont(son);

        createMenuItem(printMenu, "打印机设计", "", " ", null);
        createMenuItem(printMenu, "打印预览", " ", " ", null);
        createMenuItem(printMenu, "打印", " ", " ", null);
        createMenuItem(printMenu, "选页打印", " ", " ", null);

        JMenu extMenu = menuBar.add(new JMenu("扩展     "));
        extMenu.setFont(son);
        createMenuItem(extMenu, "定义扩展功能", "", " ", null);
        createMenuItem(extMenu, "挂接扩展功能", " ", " ", null);

        JMenu helpMenu = menuBar.add(new JMenu("帮助   "));
        helpMenu.setFont(son);
        createMenuItem(helpMenu, "目录", "", " ", null);

        return menuBar;
    }

    /**
     * Adds the item to menu and returns it. A null action leaves the item disabled.
     */
    public JMenuItem createMenuItem(JMenu menu, String label, String mnemonic,
                                    String accessibleDescription, Action action) {
        JMenuItem mi = menu.add(new JMenuItem(label));
        mi.setFont(son);
        mi.getAccessibleContext().setAccessibleDescription(accessibleDescription);
        mi.addActionListener(action);

        if (action == null) {
            mi.setEnabled(false);
        }
        return mi;
    }

    /**
     * Opens the URL, reads one gzip-compressed, Java-serialized object from the response and
     * returns it. Any failure is printed and yields null.
     */
    public static Object GetObjectFromServlet(URL url) {
        Object ret = null;
        try {
            URLConnection urlcon;
            urlcon = url.openConnection();
            urlcon.connect();
            GZIPInputStream gs = new GZIPInputStream(new BufferedInputStream(urlcon.getInputStream()));
            ObjectInputStream p = new ObjectInputStream(gs);
            ret = p.readObject();
            p.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    public DataStore_2 GetRemoteDataStore(String sql, String where) {
        DataStore_2 ret = null;
        try {
            // The SQL and the where condition are both URL-encoded as UTF-8 query parameters; for
            // example, 1=3 becomes 1%3D3.
            URL url = new URL(HomeURL
                    + "servlet/System.RemoteDataStore?select="
                    + URLEncoder.encode(sql, "UTF-8") + "&where="
                    + URLEncoder.encode(where, "UTF-8") + "&fulldatastore=1");
            // A null map from GetObjectFromServlet throws on the next line and is caught below. So
            // a transport, decoding or cast failure, or a map without a datastore key, makes this
            // method return null.
            HashMap hm = (HashMap) GetObjectFromServlet(url);

            if (hm.containsKey("datastore")) {
                ret = (DataStore_2) hm.get("datastore");
            }
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * With the panel at 0,0 and sized 800x600, the menu bar gets y 0 and height 24, the toolbar y
     * 26 and height 22, and the report y 49 and height 551, all 800 wide.
     */
    public void componentResized(ComponentEvent e) {
        Rectangle rc = getBounds();

        Rectangle rcMenu = new Rectangle(rc);
        rcMenu.height = 24;
        if (MenuBar != null) MenuBar.setBounds(rcMenu);

        Rectangle rcToolBar = new Rectangle(rc);
        rcToolBar.y = rcMenu.height + 2;
        rcToolBar.height = 22;
        if (ToolBar != null) ToolBar.setBounds(rcToolBar);

        rc.y = rcToolBar.y + rcToolBar.height + 1;
        // Subtracting the new y from the height makes the report fill the space left below the
        // toolbar.
        rc.height -= rc.y;

        if (report != null) report.setBounds(rc);

    }

    public void componentShown(ComponentEvent e) {
    }

    /**
     * The report component is created in the constructor. SearchActionListener also uses it for
     * its select, data store and footer.
     */
    public DataForm report;
}
