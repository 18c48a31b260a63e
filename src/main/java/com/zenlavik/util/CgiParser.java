package com.zenlavik.util;

import java.util.ArrayList;

public class CgiParser {
    // Parse a CGI result (key=value lines, or XML followed by text lines) to a CgiParam list
    public static ArrayList<CgiParam> parse(String xml) {
        // The line after the error code is kept but not used
        String extraLine = null;
        ArrayList<CgiParam> list = new ArrayList<>();

        // Check if it is XML content
        if (xml.startsWith("<?xml ")) {
            // Everything up to the last '>' is XML; the rest is plain text lines.
            int endPos = xml.lastIndexOf(">");
            String xmlSection = xml.substring(0, endPos + 1);
            String textSection = xml.substring(endPos + 1, xml.length());
            String newCode = null;

            // Process text section
            // The first non-empty line is the error code
            for (String str : textSection.split("\n")) {
                if (str.equals("")) {
                    continue;
                } else if (newCode == null) {
                    newCode = str;
                    // Insert CgiErrorCode as the first result element
                    list.add(0, new CgiParam("FNCgiErrorCode", newCode));
                } else if (extraLine == null) {
                    extraLine = str;
                } else {
                    FNLog.i("FNCgiParser", "Unknown line: " + str);
                }
            }

            // Process XML section
            ArrayList<XmlElement> xmlList;
            xmlList = XmlParser.parseXml(xmlSection);
            // On an XML parse failure only the text-section entries are returned.
            if (xmlList != null) {
                for (XmlElement e : xmlList) {
                    list.add(new CgiParam(e.tag, e.value, e.attrs));
                }
            }
        } else {
            String newCode = null;
            // Each line is an argument/value pair; the first other line is the error code
            for (String str : xml.split("\n")) {
                if (str.equals("")) {
                    continue;
                }
                // Splits on '='. "a=b" gives a pair and "a=" gives an empty value. "a=b=c" or a
                // line without '=' falls through to the error code.
                String[] strs = str.split("\\=");
                if (strs.length == 2) {
                    list.add(new CgiParam(strs[0], strs[1]));
                } else if (strs.length == 1 && str.endsWith("=")) {
                    list.add(new CgiParam(strs[0], ""));
                } else if (newCode == null) {
                    newCode = str;
                    // Insert CgiErrorCode as the first result element
                    list.add(0, new CgiParam("FNCgiErrorCode", newCode));
                } else if (extraLine == null) {
                    extraLine = str;
                } else {
                    FNLog.i("FNCgiParser", "Unknown line: " + str);
                }
            }
        }

        return list;
    }
}
