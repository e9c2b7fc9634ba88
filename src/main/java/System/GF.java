/*
 * Static helpers shared across a client UI: painting text into table cells with cached fonts,
 * Base64 conversion, message dialogs, and calls to servlets under a base URL that exchange
 * Java-serialized objects (some GZIP-compressed) for sequences, remote actions, query results and
 * table transfers. It also keeps one in-process HSQL connection in a static map and fills it with
 * built-in tables from the server when WISE_COLUMN is missing. Server calls that get a null or
 * empty base URL fall back to HomeURL, so HomeURL must be set first, ending in a slash because
 * servlet paths are appended to it directly. Most failures are logged through FF.log and turned
 * into null, -1 or a no-op.
 */
package System;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.df.DataForm;

import org.hsql143.jdbcConnection;

import java.util.Base64;

import dalnerio.util.FF;

public class GF {
    /**
     * Center (2) is used for both hAlign and vAlign, while Top and Bottom reuse 0 and 1, so in
     * DrawString a vAlign of 0 means Top and any value other than Bottom or Center also draws from
     * the top.
     */
    public final static int Auto = 999;
    public final static int Left = 0;
    public final static int Right = 1;
    public final static int Center = 2;

    public final static int Top = 0;
    public final static int Bottom = 1;

    /**
     * Table name that LoadDefaultSystemStaticData passes to TransferTable; the server's reply map
     * is looked up by this same key.
     */
    final static String SystemStaticData = "@SystemStaticData";

    /**
     * Holds threads queued by PushTreeCodeTask until GlobalThreadStart starts and clears them.
     */
    static ArrayList globalThreadList = new ArrayList();

    private static Font defaultFont = null;

    /**
     * Prefix for every servlet URL whenever a caller passes a null or empty homeURL.
     */
    public static String HomeURL = "";

    /**
     * One info window shared by every ShowInfoDelay call, created on first use.
     */
    public static InfoWindow InfoWnd = null;

    // 延迟树代码创建队列
    public static void PushTreeCodeTask(Thread t) {
        // The thread is only stored here; it does not run until GlobalThreadStart is called.
        globalThreadList.add(t);
    }

    // 启动延迟线程
    public static void GlobalThreadStart() {
        // Threads start in the order they were queued; the list is then cleared so a later call
        // does not start the same Thread again, which would throw IllegalThreadStateException.
        for (int i = 0; i < globalThreadList.size(); i++) {
            Thread t = (Thread) (globalThreadList.get(i));
            t.start();
        }
        globalThreadList.clear();
    }

    public static Font DefaultFont() {
        // Built on the first call and then reused, so every caller gets the same Font instance.
        if (defaultFont == null) {
            defaultFont = new Font("宋体", Font.PLAIN, 12);
        }
        return defaultFont;
    }

    /**
     * Maps GetFont's key string to a Font; nothing shown removes entries, so it grows with each
     * distinct font combination.
     */
    static Hashtable m_FontMap = new Hashtable();

    // 绘制字符串到表格cell上
    static void DrawString(Graphics2D g,
            Rectangle rc,
            String s,
            int bkMode, // 背景模式，0=跟随容器，1=单独定义
            Color bkcolor,
            Color textcolor,
            String FontName, // 字体名称
            int FontSize, // 字体大小
            boolean FontBold, // 字体加粗
            boolean FontItalic, // 字体倾斜
            boolean FontUnderline, // 字体下划线
            int hAlign, // 水平对齐
            int vAlign // 垂直对齐
    ) {
        // Draws s as a single line in rc; the background is filled only when bkMode is nonzero,
        // and drawing is clipped to rc so text wider than the cell is cut off at its edge.
        g.setColor(bkcolor);
        if (bkMode != 0) {
            g.fillRect(rc.x, rc.y, rc.width, rc.height);
        }
        g.setColor(textcolor);
        // The caller's clip is saved here and restored at the end; getClipBounds returns null when
        // no clip is set, and in that case the clip stays at rc.
        Rectangle oc = g.getClipBounds();
        g.setClip(rc.x, rc.y, rc.width, rc.height);
        Font font = GetFont(FontName, FontSize, FontBold, FontItalic, FontUnderline);
        FontRenderContext frc = g.getFontRenderContext();
        // TextLayout throws IllegalArgumentException for an empty string; the multi-line overload
        // returns early for blank text before it delegates here.
        TextLayout layout = new TextLayout(s, font, frc);
        // drawPosY is a baseline. Top puts it at rc.y plus ascent, Bottom puts it descent plus
        // leading above the bottom edge, and Center centres the ascent+descent+leading box.
        // Example: rc.y 10, height 30, ascent 12, descent 3, leading 1 gives Center
        // 10+12+(30-16)/2 = 29.
        float drawPosY = rc.y;
        switch (vAlign) {
            case Bottom:
                drawPosY = drawPosY + rc.height - layout.getDescent()
                        - layout.getLeading();
                break;
            case Center:
                drawPosY = drawPosY + layout.getAscent()
                        + (rc.height - layout.getAscent()
                        - layout.getDescent() - layout.getLeading()) / 2;
                break;
            default:
                drawPosY = drawPosY + layout.getAscent();
                break;
        }
        float drawPosX = rc.x;
        // Any other hAlign keeps rc.x. Right subtracts the advance, so text wider than the cell
        // starts left of rc.x and is clipped on the left. Example: x 0, width 100, advance 60
        // gives Center at 20 and Right at 40.
        switch (hAlign) {
            case Left:
                drawPosX = rc.x;
                break;
            case Right:
                drawPosX = rc.x + rc.width - layout.getAdvance();
                break;
            case Center:
                drawPosX = rc.x + (rc.width - layout.getAdvance()) / 2;
                break;
        }
        layout.draw(g, drawPosX, drawPosY);
        if (oc != null) {
            g.setClip(oc.x, oc.y, oc.width, oc.height);
        }
    }

    // 绘制字符串到表格cell上，支持多行文本 【MultiLine】
    static void DrawString(Graphics2D g,
            Rectangle rc,
            String s,
            int bkMode, // 背景模式，0=跟随容器，1=单独定义
            Color bkcolor,
            Color textcolor,
            String FontName, // 字体名称
            int FontSize, // 字体大小
            boolean FontBold, // 字体加粗
            boolean FontItalic, // 字体倾斜
            boolean FontUnderline, // 字体下划线
            int hAlign, // 水平对齐
            int vAlign, // 垂直对齐
            boolean MultiLine // 多行文本
    ) {
        // Whitespace-only text and empty rectangles draw nothing, not even the background.
        if (s.trim().equals("")) {
            return;
        }
        if (rc.width <= 0 || rc.height <= 0) {
            return;
        }
        // Without MultiLine the single-line overload does all the work, including its background
        // fill.
        if (MultiLine == false) {
            DrawString(g, rc, s, bkMode, bkcolor, textcolor, FontName, FontSize,
                    FontBold, FontItalic, FontUnderline, hAlign, vAlign);
            return;
        }
        g.setColor(bkcolor);
        if (bkMode != 0) {
            g.fillRect(rc.x, rc.y, rc.width, rc.height);
        }
        g.setColor(textcolor);
        Dimension size = rc.getSize();
        Rectangle oc = g.getClipBounds();
        g.setClip(rc.x, rc.y, rc.width, rc.height);
        // Gives the whole string the same attributes GetFont would use, so LineBreakMeasurer can
        // measure and wrap it with the right font.
        Hashtable map = new Hashtable();
        map.put(TextAttribute.FAMILY, FontName);
        map.put(TextAttribute.SIZE, new Float(FontSize));
        if (FontUnderline) {
            map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (FontBold) {
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (FontItalic) {
            map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        AttributedString ss = new AttributedString(s, map);
        AttributedCharacterIterator text = ss.getIterator();
        FontRenderContext frc = g.getFontRenderContext();
        int paragraphStart = text.getBeginIndex();
        int paragraphEnd = text.getEndIndex();
        // The measurer hands out one TextLayout per line, each no wider than formatWidth (the
        // width of rc), and advances its position through the text.
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(text, frc);
        float formatWidth = (float) size.width;
        float drawPosY = rc.y;
        // 适用于多行文本，全体垂直对齐
        if (MultiLine && vAlign != Top) {
            double gg = 0;
            lineMeasurer.setPosition(paragraphStart);
            while (lineMeasurer.getPosition() < paragraphEnd) {
                TextLayout layout = lineMeasurer.nextLayout(formatWidth);
                gg += layout.getDescent() + layout.getLeading()
                        + layout.getAscent();
            }
            if (gg < rc.height) {
                if (vAlign == Center) {
                    drawPosY = (float) (drawPosY + (rc.height - gg) / 2);
                }
                if (vAlign == Bottom) {
                    drawPosY = (float) (drawPosY + (rc.height - gg));
                }
            }
        }

        // The measuring pass left the measurer at the end of the text, so it is rewound before
        // drawing.
        lineMeasurer.setPosition(paragraphStart);
        while (lineMeasurer.getPosition() < paragraphEnd) {
            TextLayout layout = lineMeasurer.nextLayout(formatWidth);
            // 多行文本时各分支均落入default，逐行下移ascent
            switch (vAlign) {
                case Bottom:
                    if (MultiLine == false) {
                        drawPosY = drawPosY + rc.height - layout.getDescent()
                                - layout.getLeading();
                        break;
                    }
                case Center:
                    if (MultiLine == false) {
                        drawPosY = drawPosY + layout.getAscent()
                                + (rc.height - layout.getAscent()
                                - layout.getDescent() - layout.getLeading())
                                / 2;
                        break;
                    }
                default:
                    // Each baseline is the previous line's bottom plus this line's ascent, so
                    // lines stack downward from drawPosY.
                    drawPosY = drawPosY + layout.getAscent();
                    break;
            }
            float drawPosX = rc.x;
            switch (hAlign) {
                case Left:
                    drawPosX = rc.x;
                    break;
                case Right:
                    // Right and Center alignment are applied to each wrapped line separately,
                    // measured against formatWidth.
                    drawPosX = rc.x + formatWidth - layout.getAdvance();
                    break;
                case Center:
                    drawPosX = rc.x + (formatWidth - layout.getAdvance()) / 2;
                    break;
            }
            layout.draw(g, drawPosX, drawPosY);
            // Moving down by descent and leading brings drawPosY to this line's bottom; the loop
            // stops once that reaches the bottom of rc, so no further lines are laid out.
            drawPosY = drawPosY + layout.getDescent() + layout.getLeading();
            if (drawPosY >= (rc.y + rc.height) || MultiLine == false) {
                break;
            }
        }
        g.setClip(oc.x, oc.y, oc.width, oc.height);
    }

    // @header 得到指定的字体
    // /////////////////////////////////////////////////////////
    //@param String FontName // 字体名称
    //@param int FontSize // 字体大小
    //@param boolean FontBold // 字体加粗
    //@param boolean FontItalic //字体倾斜
    //@param boolean FontUnderline //字体下划线
    // /////////////////////////////////////////////////////////
    // @/header
    static Font GetFont(String FontName, // 字体名称
            int FontSize, // 字体大小
            boolean FontBold, // 字体加粗
            boolean FontItalic, // 字体倾斜
            boolean FontUnderline // 字体下划线
    ) {
        // 根据这些参数，做出一个唯一的字符串作为缓存键
        String key = FontName + String.valueOf(FontSize) + String.valueOf(FontBold)
                + String.valueOf(FontItalic) + String.valueOf(FontUnderline);
        // A cache hit returns the stored Font instance. The key is the parameters joined as text,
        // for example "Serif12truefalsefalse".
        if (m_FontMap.containsKey(key)) {
            return (Font) m_FontMap.get(key);
        }
        Hashtable map = new Hashtable();
        map.put(TextAttribute.FAMILY, FontName);
        map.put(TextAttribute.SIZE, new Float(FontSize));
        if (FontUnderline) {
            map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (FontBold) {
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (FontItalic) {
            map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        // The Font is built from the attribute map; a family name that is not installed falls back
        // to Java's default logical font.
        Font f = new Font(map);
        m_FontMap.put(key, f);
        return f;
    }

    // 转换字符串为ＢＡＳＥ６４
    public static String getBASE64(String s) {
        // Encodes the string's bytes in the platform default charset; null passes through as null.
        if (s == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    // 从ＢＡＳＥ６４字符串返回原始字符串
    public static String getFromBASE64(String s) {
        if (s == null) {
            return null;
        }
        // The MIME decoder ignores line breaks and characters outside the Base64 alphabet. Invalid
        // input returns null instead of throwing, and the bytes are read back with the default
        // charset, like getBASE64.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        try {
            byte[] b = decoder.decode(s);
            return new String(b);
        } catch (Exception e) {
            return null;
        }
    }

    // 序列初始化
    public static void InitSequence(String homeURL,//主页URL
            String DataSource, // 数据源
            String name, // 序列名称
            String value) // 序列值
    {
        // Sends a GET with action=init. The reply object is read and thrown away, which completes
        // the exchange. name goes through String.valueOf, so null becomes "null", but a null
        // DataSource or value makes URLEncoder throw, and that exception is only logged.
        try {
            if (homeURL == null) {
                homeURL = "";
            }
            if (homeURL.equals("")) {
                homeURL = HomeURL;
            }
            URL url = new URL(homeURL
                    + "WiseStudio/servlet/System.Sequence?"
                    + "datasource=" + URLEncoder.encode(DataSource, "UTF-8")
                    + "&name=" + URLEncoder.encode(String.valueOf(name), "UTF-8")
                    + "&value=" + URLEncoder.encode(value, "UTF-8")
                    + "&action=" + URLEncoder.encode("init", "UTF-8"));
            java.net.URLConnection urlcon = url.openConnection();
            urlcon.connect();
            ObjectInputStream p
                    = new ObjectInputStream(urlcon.getInputStream());
            p.readObject();
            p.close();
        } catch (Exception e) {
            FF.log(e.getMessage());
            e.printStackTrace();
        }
    }

    // 获得下一个序列值
    public static int NextSequence(String homeURL,
            String DataSource, // 数据源
            String name // 序列名称
    ) {
        // -1 is returned on any failure, including a reply that is not an Integer, because the
        // ClassCastException is caught below.
        int ret = -1;
        if (homeURL == null) {
            homeURL = "";
        }
        if (homeURL.equals("")) {
            homeURL = HomeURL;
        }
        try {
            URL url = new URL(homeURL
                    + "WiseStudio/servlet/System.Sequence?"
                    + "datasource=" + URLEncoder.encode(DataSource, "UTF-8")
                    + "&name=" + URLEncoder.encode(String.valueOf(name), "UTF-8")
                    + "&action=" + URLEncoder.encode("getnext", "UTF-8"));
            java.net.URLConnection urlcon = url.openConnection();
            urlcon.connect();
            ObjectInputStream p
                    = new ObjectInputStream(urlcon.getInputStream());
            Integer n = (Integer) p.readObject();
            p.close();
            return n.intValue();

        } catch (Exception e) {
            FF.log(e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    // 执行sql，忽略异常
    private static void SafeExecuteSQL(Statement state, String sql) {
        // Any exception from execute is discarded, so the caller cannot tell whether the statement
        // ran.
        try {
            state.execute(sql);
        } catch (Exception e) {
        }
    }

    // 远程执行服务器端程序
    public static Result RemoteAction(String homeURL, // 主页URL
            String DataSource, // 数据源
            HashMap data // 需要发送去的数据
    ) {
        // Sends data as a GZIP-compressed serialized object; setDoOutput makes the HTTP request a
        // POST. It then reads back a serialized Result. Every entry in data must be serializable;
        // otherwise the exception is logged and null is returned.
        try {
            if (homeURL == null) {
                homeURL = "";
            }
            if (homeURL.equals("")) {
                homeURL = HomeURL;
            }
            URL url = new URL(homeURL
                    + "WiseStudio/servlet/System.RemoteAction?"
                    + "datasource=" + URLEncoder.encode(DataSource, "UTF-8"));
            URLConnection urlcon = url.openConnection();
            urlcon.setRequestProperty("Content-Type", "application/octet-stream");
            urlcon.setDoOutput(true);
            urlcon.setUseCaches(false);
            // The request body has to be written and closed before getInputStream sends the
            // request.
            GZIPOutputStream gos = new GZIPOutputStream(urlcon.getOutputStream());
            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(gos));
            os.writeObject(data);
            // flush pushes the buffered object bytes into the GZIP stream before gos.close writes
            // the GZIP trailer; in the other order the buffered bytes would be lost.
            os.flush();
            gos.close();
            os.close();

            // The reply is read uncompressed, although the request was compressed.
            ObjectInputStream p = new ObjectInputStream(new BufferedInputStream(urlcon.getInputStream()));
            Result ret = (Result) p.readObject();
            p.close();
            return ret;
        } catch (Exception e) {
            FF.log(e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public static void ShowInfo(Component parentComponent, String info) {
        // Modal warning dialog titled "提示"; the call blocks until the user closes it.
        javax.swing.JOptionPane.showMessageDialog(parentComponent, info,
                "提示", javax.swing.JOptionPane.WARNING_MESSAGE);
    }

    public static void ShowInfoDelay(Component parentComponent, String info) {
        // Uses a 1000 ms delay.
        ShowInfoDelay(parentComponent, info, 1000);
    }

    // 自动消失的非阻塞提示信息
    public static void ShowInfoDelay(Component parentComponent, String info, int delay) {
        // The shared window is reused, and its parent is changed to the current component on each
        // call.
        if (InfoWnd == null) {
            InfoWnd = new InfoWindow(parentComponent);
        }
        InfoWnd.pWnd = parentComponent;
        InfoWnd.SetInfo(info);
        InfoWnd.setBounds(300, 300, 300, 50);
        InfoWnd.setVisible(true);
        InfoWnd.repaint();

        // A daemon Timer does not keep the JVM alive. Schedule1 gets the window and runs once at
        // once and then every delay ms, and each call starts a new timer thread.
        Timer timer = new Timer(true);
        timer.schedule(new Schedule1(InfoWnd), 0, delay);
    }

    public static void DestroyInfoWnd()
    {
        if (InfoWnd != null)
            InfoWnd.dispose();
    }

    /**
     * Only Yes gives true; No and closing the dialog both give false.
     */
    public static boolean ShowInfoYesNo(Component parentComponent, String info) {
        int result = javax.swing.JOptionPane.showConfirmDialog(
                parentComponent, info, "提示", javax.swing.JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    public static int ShowInfoYesNoCancel(Component parentComponent, String info) {
        // Returns JOptionPane's YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION unchanged.
        int result = javax.swing.JOptionPane.showConfirmDialog(
                parentComponent, info, "提示", javax.swing.JOptionPane.YES_NO_CANCEL_OPTION);
        return result;
    }

    //设置表控件是否可以编辑
    public static void SetGridEditable(DataForm Grid, boolean editable) {
        Grid.DataObject().getRowCount();
        // Sets the grid's document to editable scheme 1 when editable is true and to scheme 2
        // otherwise.
        if (editable) {
            Grid.Doc().SetDrawObjectEditableScheme(1);
        } else {
            Grid.Doc().SetDrawObjectEditableScheme(2);
        }
    }

    //	得到组件依附的Applet
    public static java.applet.Applet ContainedByApplet(Component op) {
        // Checks op itself and then each parent; returns null when there is no Applet in the chain
        // or op is null.
        for (Component ct = op; ct != null; ct = ct.getParent()) {
            if (ct instanceof Applet) {
                return (Applet) ct;
            }
        }
        return null;
    }

    public static java.awt.Image GetImageFromURL(Component Wnd, String imgURL) 
    {
        // imgURL is looked up as a class-path resource through GF's class loader. Inside an applet
        // the applet loads the image, otherwise the default Toolkit does; both load it
        // asynchronously.
        Applet ContainedByApplet = ContainedByApplet(Wnd);
        Image img = null;
        URL url = null;
        // Create a toolkit
        Toolkit tk = Toolkit.getDefaultToolkit();
        try {
            url = GF.class.getClassLoader().getResource(imgURL);
        } catch (Exception e) {
        }
        if (ContainedByApplet != null) {
            img = ContainedByApplet.getImage(url);
        }//if Application
        else {
            img = tk.getImage(url);
        }
        return img;
    }

    // 初始化hsql共享中的内建表
    public static void LoadDefaultSystemStaticData(String homeURL,
            String DataSource, // 数据源
            Connection hsqldb) // hsqldb连接
    {
        // Loads the built-in table set, with an empty primary key.
        TransferTable(homeURL, DataSource, SystemStaticData, "", hsqldb);
    }

    public static void TransferTable(String homeURL, //主页URL
            String DataSource, // 数据源
            String table, // 转置表表名
            String primaryKey, // 关键字段
            Connection hsqldb) // hsqldb连接
    {
        // GETs a GZIP-compressed serialized HashMap keyed by table name. If the table's entry is
        // present, its string is passed to ImportFromString, which needs hsqldb to be a
        // jdbcConnection; otherwise the ClassCastException is logged. A missing key leaves the
        // database unchanged.
        try {
            if (homeURL == null) {
                homeURL = "";
            }
            if (homeURL.equals("")) {
                homeURL = HomeURL;
            }
            URL url = new URL(homeURL
                    + "WiseStudio/servlet/System.TransferTable?"
                    + "datasource=" + URLEncoder.encode(DataSource, "UTF-8")
                    + "&table=" + URLEncoder.encode(table, "UTF-8")
                    + "&primarykey=" + URLEncoder.encode(primaryKey, "UTF-8"));

            java.net.URLConnection urlcon = url.openConnection();
            GZIPInputStream gis = new GZIPInputStream(
                    new java.io.BufferedInputStream(urlcon.getInputStream()));
            ObjectInputStream is = new ObjectInputStream(gis);
            HashMap CFG = (HashMap) is.readObject();
            if (CFG.containsKey(table)) {
                ((jdbcConnection) hsqldb).ImportFromString(
                        (String) CFG.get(table));
            }
        } catch (Exception e) {
            FF.log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Created on first use by GetLocalHSQLDBConnection; it holds the shared connection under
     * "globalhsqldb".
     */
    private static HashMap globalMap;

    // 得到内建数据库
    public static Connection GetLocalHSQLDBConnection() 
    {
        // Returns the cached connection while it is open; otherwise it opens a new connection and
        // replaces the cached entry. Errors are swallowed, so the result may be null or the old
        // closed connection.
        final String key = "globalhsqldb";
        Connection globalHSQLConnection = null;
        if (globalMap == null) {
            globalMap = new HashMap();
            FF.log("创建GlobalMap");
        } else {
            FF.log("GlobalMap已经存在");
        }
        if (globalMap.containsKey(key)) {
            globalHSQLConnection = (Connection) globalMap.get(key);
        }
        try {
            if (globalHSQLConnection != null) {
                FF.log("hsql  已创建");
                if (!globalHSQLConnection.isClosed()) {
                    return globalHSQLConnection;//如果连接存在，则返回连接				
                } else {
                    FF.log("hsql  已创建，但已关闭 ");//如果连接被关闭，则继续创建连接
                }
            }
            final String driver = "org.hsql143.jdbcDriver";
            final String url = "jdbc:HypersonicSQL:.";
            Class.forName(driver);
            globalHSQLConnection = DriverManager.getConnection(url, "sa", "");
            globalMap.put(key, globalHSQLConnection);
            FF.log("创建hsql");
        } catch (Exception ee) {
        }
        return globalHSQLConnection;
    }

    // 初始化hsql本地库中的内建表 
    public static void InitHSQLDB(String HomeURL, String DataSource, // 数据源
            Connection hsqlDB) // hsqldb连接
    {
        // HomeURL here is the parameter, which hides the static field of the same name. A row
        // named WISE_COLUMN (any case) in system_tables means the built-in tables are already
        // loaded; otherwise they are transferred. Every table name is logged.
        try {
            DataStore_2 ds = DataStoreFactory.newDataStore(hsqlDB,
                    "select * from system_tables");
            ds.retrieve();
            boolean NeedInit = true;
            for (int i = 0; i < ds.getRowCount(); i++) {
                if (ds.getString(i, "TABLE_NAME").equalsIgnoreCase("WISE_COLUMN")) {
                    NeedInit = false;
                }
                FF.log(ds.getString(i, "TABLE_NAME"));		
            }
            if (NeedInit) {
                FF.log("开始传输系统表");
                LoadDefaultSystemStaticData(HomeURL, DataSource, hsqlDB);
                FF.log("系统表传输完成 ");
            }
        } catch (Exception e) {
            FF.log(e.getMessage());
        }
    }

    // 从servlet中获得返回的对象
    public static Object GetObjectFromServlet(java.net.URL url) {
        // Expects a GZIP-compressed serialized reply; any failure is logged and gives null.
        Object ret = null;
        try {
            java.net.URLConnection urlcon = url.openConnection();
            urlcon.connect();
            GZIPInputStream gs = new GZIPInputStream(
                    new java.io.BufferedInputStream(urlcon.getInputStream()));
            ObjectInputStream p = new ObjectInputStream(gs);
            ret = p.readObject();
            p.close();
        } catch (Exception e) {
            FF.log(e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    // 从服务器端读取datastore
    public static ArrayList GetRemoteDataStoreData(String homeURL,
            String DataSource, // 数据源
            String sql // 服务器端执行的sql
    ) {
        // The SQL is URL-encoded into the query string, and the reply map's "datastore" entry is
        // returned. A missing key gives null; a null reply or any error is caught and also gives
        // null.
        ArrayList ret = null;
        if (homeURL == null) {
            homeURL = "";
        }
        if (homeURL.equals("")) {
            homeURL = HomeURL;
        }
        try {
            URL url = new URL(homeURL
                    + "WiseStudio/servlet/System.RemoteDataStore?select="
                    + URLEncoder.encode(sql, "UTF-8")
                    + "&datasource="
                    + URLEncoder.encode(DataSource, "UTF-8"));
            HashMap hm = (HashMap) GetObjectFromServlet(url);
            if (hm.containsKey("datastore")) {
                ret = (ArrayList) hm.get("datastore");
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    // 为服务器端数据窗口对象产生动态下拉列表
    public static ArrayList GetRemoteDataOfSQLDDLB(String homeURL,
            String DataSource, // 数据源
            String sql, // 服务器端执行的sql
            String displayCol, // 显示列
            String dataCol // 数据列
    ) {
        // Same flow as GetRemoteDataStoreData, but it sends the display and data column names and
        // returns the reply's "data" entry.
        ArrayList ret = null;
        if (homeURL == null) {
            homeURL = "";
        }
        if (homeURL.equals("")) {
            homeURL = HomeURL;
        }
        try {
            URL url = new URL(homeURL
                    + "WiseStudio/servlet/System.RemoteDataOfSQLDDLB?select="
                    + URLEncoder.encode(sql, "UTF-8")
                    + "&displaycol="
                    + URLEncoder.encode(displayCol, "UTF-8")
                    + "&datacol="
                    + URLEncoder.encode(dataCol, "UTF-8")
                    + "&datasource="
                    + URLEncoder.encode(DataSource, "UTF-8"));

            HashMap hm = (HashMap) GetObjectFromServlet(url);
            if (hm.containsKey("data")) {
                ret = (ArrayList) hm.get("data");
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    // 得到表名对应的编号
    public static int GetWiseTableID(Connection con, String table) {
        DataStore_2 ds = DataStoreFactory.newDataStore();
        ds.setConnection(con);
        // The name is trimmed and its single quotes doubled before it goes into the literal, so
        // "o'k " becomes 'o''k'.
        ds.setSelect("select id from wise_table where tablename='" + table.trim().replace("'", "''") + "'");
        ds.retrieve();
        // An id comes back only when exactly one row matches; no rows or several rows give -1.
        if (ds.getRowCount() == 1) {
            return ds.getInt(0, 0);
        } else {
            return -1;
        }
    }

    // 从数据库执行sql，返回第一行第一列的值给调用
    public static Object GetValueFromSQL(Connection con, String sql) {
        // Gives null when there are no rows or when any exception occurs.
        try {
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            ds.retrieve();
            if (ds.getRowCount() <= 0) {
                return null;
            } else {
                return ds.getValue(0, 0);
            }
        } catch (Exception e) {
        }
        return null;
    }

    // 从数据库执行sql，返回数字给调用
    public static int GetIntFromSQL(Connection con, String sql) {
        Object v = null;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        if (ds.getRowCount() > 0) {
            v = ds.getValue(0, 0);
        }
        if (v == null) {
            return 0;
        }
        // Converts through the value's text, so "12" gives 12, while "12.0" throws a
        // NumberFormatException that is not caught here. No rows or a null value give 0.
        return new Integer(String.valueOf(v)).intValue();
    }

    // 从数据库执行sql，返回字符串给调用
    public static String GetStringFromSQL(Connection con, String sql) {
        Object v = null;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        if (ds.getRowCount() > 0) {
            v = ds.getValue(0, 0);
        }
        if (v == null) {
            // No rows or a null value give an empty string.
            return "";
        }
        return String.valueOf(v);
    }

    // 从数据库执行sql，返回double数给调用
    public static double GetDoubleFromSQL(Connection con, String sql) {
        Object v = null;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        if (ds.getRowCount() > 0) {
            v = ds.getValue(0, 0);
        }
        if (v == null) {
            return 0;
        }
        // Parses the value's text, so "3.5" gives 3.5; no rows or a null value give 0.
        return Double.valueOf(String.valueOf(v)).doubleValue();
    }

    // 连接两个子句
    public static String AppendWhere(String s, String t, String andor) {
        // Both parts are trimmed, and an empty part returns the other one. Parentheses keep an OR
        // inside either part grouped: ("a=1", "b=2 or c=3", "and") gives "(a=1) and (b=2 or c=3)".
        s = s.trim();
        t = t.trim();
        if (s.equals("")) {
            return t;
        }
        if (t.equals("")) {
            return s;
        }
        return "(" + s + ") " + andor + " (" + t + ")";
    }

    public static void SetLookAndFeel(int style) {
    }

    // 移动到屏幕中央
    public static void MoveToScreenCenter(JFrame jf) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Uses the frame's current size, so it should be called after the frame is sized; a frame
        // larger than the screen gets negative coordinates.
        jf.setLocation((d.width - jf.getWidth()) / 2, (d.height - jf.getHeight()) / 2);
    }

    // 检查数据库是否存在表格
    public static boolean TableExistsInHsqlDB(Connection con, String table) {
        try {
            // The name is upper-cased and its quotes doubled before the lookup. Exactly one
            // matching row means true; no row, several rows or any error means false.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  table_name  from system_tables where table_name ='"
                    + table.toUpperCase().replace("'", "''")
                    + "'");
            ds.retrieve();
            if (ds.getRowCount() == 1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }
}
