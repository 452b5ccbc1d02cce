package com.bravotix.benben.utils.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析聊天消息content中的xml: <txt>文字</txt>, <pic src=""width=""height=""></pic>,
 * <sound src=""dura=""></sound>, <movie src=""dura=""poster=""></movie>.
 * 属性之间没有空格、文字不转义, 所以不走xml解析器, 按标签和属性名直接截取.
 */
public class XmlUtils {

    private static boolean isTag(String xml, String tag) {
        return xml != null && xml.trim().startsWith("<" + tag);
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("[\\s\"]" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    public static TxtXb getTxtByXmlStr(String xml) {
        if (!isTag(xml, "txt")) return null;
        int start = xml.indexOf("<txt>") + 5;
        int end = xml.lastIndexOf("</txt>");
        if (start < 5 || end < start) return null;
        TxtXb txt = new TxtXb();
        txt.txt = xml.substring(start, end);
        return txt;
    }

    public static PicXb getPicByXmlStr(String xml) {
        if (!isTag(xml, "pic")) return null;
        PicXb pic = new PicXb();
        pic.src = attr(xml, "src");
        pic.width = attr(xml, "width");
        pic.height = attr(xml, "height");
        return pic;
    }

    public static SoundXb getSoundByXmlStr(String xml) {
        if (!isTag(xml, "sound")) return null;
        SoundXb sound = new SoundXb();
        sound.src = attr(xml, "src");
        sound.dura = attr(xml, "dura");
        return sound;
    }

    public static MovieXb getMovieByXmlstr(String xml) {
        if (!isTag(xml, "movie")) return null;
        MovieXb movie = new MovieXb();
        movie.src = attr(xml, "src");
        movie.width = attr(xml, "width");
        movie.height = attr(xml, "height");
        movie.poster = attr(xml, "poster");
        movie.dura = attr(xml, "dura");
        return movie;
    }
}
