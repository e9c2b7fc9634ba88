/*
 * Handles the search button: when both date fields hold ten characters, it reloads the report with
 * rows whose billdate lies in that inclusive range. The rows are regrouped by wldw_name with an sl
 * total, and the footer then shows the row count.
 */
package WiseReport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import jun.db.core.DataStore_2;

class SearchActionListener implements ActionListener {
    FormMain fm = null;

    public SearchActionListener(FormMain sp) {
        fm = sp;
    }

    public void actionPerformed(ActionEvent e) {

        String s1 = fm.sle_rq1.getText();
        String s2 = fm.sle_rq2.getText();

        // Only the length is checked, not the digits or separators.
        if (s1.length() == 10 && s2.length() == 10) {
            // 转义单引号，防止日期文本破坏查询条件
            String q1 = s1.replace("'", "''");
            String q2 = s2.replace("'", "''");
            // Reuses the report's current select, so only the where condition changes.
            DataStore_2 ds = fm.GetRemoteDataStore(fm.report.DataObject().getSelect(), "billdate>='" + q1 + "'  and billdate<='" + q2 + "' ");

            if (ds == null) {
                return;
            }

            ds.createGroups("wldw_name "); // 按往来单位结分组
            ds.createAggregate(0, 1, "sl_sum", "sl"); // 统计每组的数量和


            if (ds != null) fm.report.SetDataStore(ds); // 结果不为空时才显示
            fm.report.Footer().Item("count").SetValue("共计： "
                    + String.valueOf(ds.getRowCount()) +"笔记录"); // 合计
            fm.report.repaint(); // 重画

        } else {
            // 错误提示
            JOptionPane.showMessageDialog(fm, "日期必须满足 yyyy.mm.dd 格式。.");
        }
    }
}
