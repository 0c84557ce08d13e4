package com.tormevex.tbook.online;

public class TxtBookPageParserUtils {
    /**
     * Chapter text from the server's markup (p and br tags, entities) to plain paragraphs, each
     * on a line of its own and indented.
     */
    public static String cleanBookContent(String content) {
        String text = content.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n")) {
            line = line.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
            if (line.isEmpty())
                continue;
            if (out.length() > 0)
                out.append('\n');
            out.append("\u3000\u3000").append(line);
        }
        return out.toString();
    }
}
