/*
 * Turns one XML reply into lookup tables. Top-level child elements become a name-to-text map,
 * top-level Table elements become a list of maps, and each Row becomes a map plus a list of its
 * own Table maps. A caller builds one parser with the request address, calls parser once with the
 * reply text, then reads results through the getters. For AccountLogin the Code value is saved
 * whenever the reply parses. When the code is "1", some addresses also store fields in DataAccess.
 * The Msg text lives in a static field shared by all parsers.
 */
package com.lanmenix.util;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.scp50.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 功能：解析myServer返回的消息，根据请求标识，将请求结果存储于数据库或文件中
 *
 */
public class XmlParser {

    /**
     * Set when a Row or Table element sits directly under the root; parseLoop runs only then.
     */
    private boolean hasRow = false;          //是否有Row列表
    private boolean hasTable = false;        //是否有Table列表
    private String mAddr;                    //http 请求标识
    /**
     * Stays "0" when the reply has no Code element, and is reset to "0" when parsing fails.
     */
    private String code = "0";                //返回的code值
    /**
     * Static, so every parser and Utility.getMsg see the last message written by any instance.
     */
    private static String nMsg;              //返回的Msg信息
    private HashMap<String, String> accBasicField;    //存储基本信息
    private ArrayList<HashMap<String, String>> accLoopField;  //存储table信息
    private ArrayList<HashMap<String, String>> rows;          //处理Row的列表
    /**
     * Holds one list per Row, in the same order as rows, so rowTables.get(i) has the Tables of
     * rows.get(i).
     */
    private ArrayList<ArrayList<HashMap<String, String>>> rowTables; //存储rows列表中的Table列表

    /**
     * 构造函数
     */
    XmlParser(String address) {
        mAddr = address;
        accBasicField = new HashMap<>();
        accLoopField = new ArrayList<>();
        rows = new ArrayList<>();
        rowTables = new ArrayList<>();
    }

    /**
     * 功能：解析xml
     *
     * @param xmlStr xml字符串
     */
    void parser(String xmlStr) {
        Document document;
        try {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体，解析器不支持时忽略
            try {
                // Turning off external general and parameter entities keeps the reader from
                // loading outside resources named in the reply. A reader that rejects these
                // features is used as it is.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            document = reader.read(new StringReader(xmlStr));
            Element root = document.getRootElement();
            parseBasic(root);
            if (hasRow || hasTable) {
                parseLoop(root);
            }
        } catch (Exception e) {
            // Any failure, including a null xmlStr or malformed text, replaces the shared message
            // with the localized data-error text and resets code. Fields already read stay in the
            // maps.
            nMsg = Utility.getResString(R.string.data_error);
            code = "0";
            e.printStackTrace();
        }
    }

    /**
     * 功能：提取xml数据并保存入accBasicField哈希表
     *
     * @param root xml根元素
     */
    private void parseBasic(Element root) {
        List<Element> elements = root.elements();
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            Element item = elements.get(i);
            String name = item.getName();
            String value = item.getTextTrim();
            switch (name) {
                case "Code":
                    code = value;
                    break;
                case "Msg":
                    nMsg = value;
                    break;
                case "Row":
                    hasRow = true;
                    // continue applies to the for loop, so Row and Table elements are kept out of
                    // accBasicField, while Code and Msg are stored there as well.
                    continue;
                case "Table":
                    hasTable = true;
                    continue;
            }
            // A repeated element name keeps the text of its last occurrence.
            accBasicField.put(name, value);
        }
        // The login code is saved even when no Code element was present, in which case it is the
        // default "0".
        if (mAddr.equals("AccountLogin")) {
            DataAccess.saveLoginCode(code);
        }
        if (code.equals("1")) {
            saveDataToDB();
        }
    }

    /**
     * 功能：根据请求标识将消息存储于数据库
     */
    private void saveDataToDB() {
        // Only these three addresses are stored, and fields missing from the reply are passed on
        // as null.
        switch (mAddr) {
            case "AccountLogin": {
                String accNum = accBasicField.get("AccNum");
                DataAccess.saveAccNum(accNum);
                break;
            }
            case "GetCardPic":
                DataAccess.saveCardPic(accBasicField.get("EPID"), accBasicField.get("Pic"),
                        accBasicField.get("PicVersion"));
                break;
            case "GetBusinessPhoto":
                DataAccess.saveBusinessPhoto(accBasicField.get("BusinessNum"),
                        accBasicField.get("Photo"), accBasicField.get("PhotoVersion"));
                break;
            default:
                break;
        }
    }

    /**
     * 功能：处理循环标志  Row 或 Table
     *
     * @param root xml根元素
     */
    private void parseLoop(Element root) {
        if (hasRow) {
            parserRows(root);
        }
        if (hasTable) {
            parseRootTable(root);
        }
    }

    /**
     * 功能：处理Row标志
     */
    private void parserRows(Element root) {
        // Only Rows directly under the root are read.
        List<Element> rowElements = root.elements("Row");
        int rowsCount = rowElements.size();
        if (rowsCount == 0) return;
        for (int i = 0; i < rowsCount; i++) {
            Element row = rowElements.get(i);
            // The Row's map takes every direct child, so it also gets a Table entry when the Row
            // holds Tables. A Row without Tables still adds an empty list below, which keeps the
            // two lists aligned.
            HashMap<String, String> rowTable = parserNode(row);//Row元素下的基础信息表
            rows.add(rowTable);
            List<Element> tableElements = row.elements("Table");
            int count = tableElements.size();
            ArrayList<HashMap<String, String>> rowTables = new ArrayList<>();
            for (int j = 0; j < count; j++) {
                HashMap<String, String> rowLoopField = parserNode(tableElements.get(j));//该Row下循环表信息
                rowTables.add(rowLoopField);
            }
            this.rowTables.add(rowTables);//双重table表，里面某一个table表为rowTabls
        }
    }

    /**
     * 功能：处理 Table 标志
     */
    private void parseRootTable(Element root) {
        List<Element> ElTables = root.elements("Table");
        int count = ElTables.size();
        if (count == 0) return;
        for (int i = 0; i < count; i++) {
            Element table = ElTables.get(i);
            // getNewsPic Tables are saved straight to DataAccess and never reach accLoopField, so
            // getMultiterm gives nothing for that address.
            if (mAddr.equals("getNewsPic")) {
                String newsNum = table.elementTextTrim("NewsNum");
                String picId = table.elementTextTrim("PicId");
                String pic = table.elementTextTrim("Pic");
                DataAccess.saveAdvicePic(picId, pic, newsNum);
            } else {
                accLoopField.add(parserNode(table));
            }
        }
    }

    /**
     * 功能：解析节点下的基本元素并放入哈希表
     *
     * @param element xml结点
     * @return 元素列表
     */
    private HashMap<String, String> parserNode(Element element) {
        // Reads only direct children, by their trimmed text. Deeper structure inside a child is
        // not kept, and a repeated name keeps its last value.
        List<Element> elements = element.elements();
        HashMap<String, String> hashMap = new HashMap<>();
        for (int i = 0; i < elements.size(); i++) {
            Element node = elements.get(i);
            String key = node.getName();
            String value = node.getTextTrim();
            hashMap.put(key, value);
        }
        return hashMap;
    }

    /**
     * 功能：获取AccBasicField属性
     *
     * @param accBasicField 基本信息key
     */
    public String getBasicField(String accBasicField) {
        // Returns "" when the reply gave no plain fields at all, but null when other fields exist
        // and this key is absent. For example, a reply holding only Row elements gives "" for any
        // key.
        if (this.accBasicField.size() == 0) {
            return "";
        }
        return this.accBasicField.get(accBasicField);
    }

    /**
     * 功能：获取rows
     *
     * @param rows 键值表
     */
    void getRows(List<HashMap<String, String>> rows) {
        // Appends the same map objects rather than copies, and leaves the caller's existing
        // entries in place.
        rows.addAll(this.rows);
    }

    /**
     * 功能：获取rows 与循环表合在一起
     *
     * @param rowTables 键值表
     */
    void getRowTables(List<ArrayList<HashMap<String, String>>> rowTables) {
        rowTables.addAll(this.rowTables);
    }

    /**
     * 功能：获取AccLoopField属性
     *
     * @param accLoopField 循环信息表
     */
    public void getMultiterm(List<HashMap<String, String>> accLoopField) {
        accLoopField.addAll(this.accLoopField);
    }

    public String getCode() {
        return code;
    }

    public static String getMsg() {
        return nMsg;
    }

    public static void setMsg(String Msg) {
        nMsg = Msg;
    }

}
