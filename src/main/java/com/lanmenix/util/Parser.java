/*
 * Parses an XML reply string into a dom4j document and takes its root element. The entity resolver
 * returns empty input for every external entity, so none is fetched. Parse errors are printed and
 * swallowed.
 */
package com.lanmenix.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class Parser {
    private List<Map<String, Object>> data =
            new ArrayList<>();

    void parser(String result)  {

        try {
            SAXReader reader = new SAXReader();
            // 不加载外部实体
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = reader.read(new StringReader(result));
            Element root = document.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
