/*
 * Small string helpers over XML text and files that the core and the data classes use to read and
 * write settings and records. Tags are matched as the literal text <Tag> and </Tag>, with no
 * attributes, escaping or nesting, and absent or malformed values fall back to "" or 0 instead of
 * throwing.
 */
package AccuServerBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

public class Utility {

    // The text between the first <tag> and the </tag> after it, "" when absent.
    public static String getElement(String tag, String xml) {
        int start = xml.indexOf("<" + tag + ">");
        if (start < 0) {
            return "";
        }
        // Skips the '<' and '>' around the tag: for "<Code>A1</Code>" start moves from 0 to 6 and
        // the result is "A1".
        start += tag.length() + 2;
        // The search for the end starts after the opening tag, so the first closing tag after it
        // is used.
        int end = xml.indexOf("</" + tag + ">", start);
        if (end < 0) {
            return "";
        }
        return xml.substring(start, end);
    }

    public static int getIntElement(String tag, String xml) {
        try {
            // Missing or non-integer text such as "2.5" gives 0.
            return Integer.parseInt(getElement(tag, xml).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double getDoubleElement(String tag, String xml) {
        try {
            return Double.parseDouble(getElement(tag, xml).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Each <tag> element of the xml, tags included.
    public static Vector getElementList(String tag, String xml) {
        Vector list = new Vector();
        String endTag = "</" + tag + ">";
        int start = xml.indexOf("<" + tag + ">");
        while (start >= 0) {
            int end = xml.indexOf(endTag, start);
            if (end < 0) {
                break;
            }
            end += endTag.length();
            list.add(xml.substring(start, end));
            // Each search resumes after the previous closing tag, so elements come back in
            // document order; an opening tag with no closing one ends the list.
            start = xml.indexOf("<" + tag + ">", end);
        }
        return list;
    }

    public static String getXml(String fileName) {
        try {
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file gives "".
            return "";
        }
    }

    public static void writeXml(String fileName, String xml) throws IOException {
        // Creates or overwrites the file, and errors go to the caller.
        Files.write(new File(fileName).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
