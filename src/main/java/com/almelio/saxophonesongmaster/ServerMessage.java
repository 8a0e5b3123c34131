/*
 * Parses a server XML message into eleven fixed slots, one per known element name. Each slot is
 * exposed through a getter that returns an empty string when the element was absent. Parsing runs
 * once in the constructor, the getters only read the filled array, and isBeep treats the beep slot
 * as a flag.
 */
package com.almelio.saxophonesongmaster;

import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerMessage {
    private String xml;
    /**
     * Slots by index are 0 subject, 1 plain_text, 2 img_album, 3 img_brand, 4 markup_text, 5 beep,
     * 6 end_date, 7 type, 8 period, 9 threshold and 10 dir; a slot with no matching text stays
     * null.
     */
    private String []values;

    public ServerMessage(String xml) {
        this.xml = xml;
        // The length must stay 11 to reach index 10 for dir, so a new element needs a larger array
        // as well as a new branch in parse.
        this.values = new String[11];
        parse();
    }

    /**
     * True only when the beep element's text is exactly "1"; "true", " 1" or a missing element all
     * give false.
     */
    public boolean isBeep() {
        String beep =  values[5];
        if(beep != null) {
            if(beep.equals("1")) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Text is stored only between the start tag of a known element and the next end tag. For <m>
     * <subject>Hi</subject></m>, the space after <m> is dropped because m maps to index -1, and
     * then "Hi" lands in slot 0. A parse error is logged and keeps any slots filled before it, and
     * a repeated element overwrites its earlier slot.
     */
    public void parse() {
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            int valIndex = -1;
            boolean valueFound = false;
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        // valueFound clears at every end tag, so whitespace between sibling
                        // elements is never written into the slot of the element just closed.
                        if(valIndex >= 0 && valueFound == true) {
                            values[valIndex] = xpp.getText();
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        valueFound = true;
                        if(xpp.getName().equals("subject")) {
                            valIndex = 0;
                        }
                        else if (xpp.getName().equals("plain_text")) {
                            valIndex = 1;
                        }
                        else if (xpp.getName().equals("img_album")) {
                            valIndex = 2;
                        }
                        else if (xpp.getName().equals("img_brand")) {
                            valIndex = 3;
                        }
                        else if (xpp.getName().equals("markup_text")) {
                            valIndex = 4;
                        }
                        else if (xpp.getName().equals("beep")) {
                            valIndex = 5;
                        }
                        else if (xpp.getName().equals("end_date")) {
                            valIndex = 6;
                        }
                        else if (xpp.getName().equals("type")) {
                            valIndex = 7;
                        }
                        else if (xpp.getName().equals("period")) {
                            valIndex = 8;
                        }
                        else if (xpp.getName().equals("threshold")) {
                            valIndex = 9;
                        }
                        else if (xpp.getName().equals("dir")) {
                            valIndex = 10;
                        }
                        else {
                            // Unknown elements reset the index, so their text cannot fall into the
                            // previous element's slot.
                            valIndex = -1;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        valueFound = false;
                        break;
                    default:
                        break;

                }

                eventType = xpp.next();
            }
        }
        catch (Exception e) {
            Log.e("SongMaster", "Failed to parse SeverMessage");
        }

    }

    /**
     * Like every getter here, returns the slot's text unchanged, or an empty string when the
     * element never carried text.
     */
    public String getDir() {
        String dir =  values[10];
        if(dir != null) {
            return dir;
        }
        else {
            return "";
        }
    }

    public String getEndDate() {
        String endDate =  values[6];
        if(endDate != null) {
            return endDate;
        }
        else {
            return "";
        }
    }
    public String getPeriod() {
        String period =  values[8];
        if(period != null) {
            return period;
        }
        else {
            return "";
        }
    }
    public String getThreshold() {
        String threshold =  values[9];
        if(threshold != null) {
            return threshold;
        }
        else {
            return "";
        }
    }


    public String getImgAlbum() {
        String imgAlbum =  values[2];
        if(imgAlbum != null) {
            return imgAlbum;
        }
        else {
            return "";
        }
    }

    public String getImgBrand() {
        String imgBrand =  values[3];
        if(imgBrand != null) {
            return imgBrand;
        }
        else {
            return "";
        }
    }

    public String getMarkupText() {
        String msg =  values[4];
        if(msg != null) {
            return msg;
        }
        else {
            return "";
        }
    }

    public String getType() {
        String type =  values[7];
        if(type != null) {
            return type;
        }
        else {
            return "";
        }
    }

    public String getPlainText() {
        String msg =  values[1];
        if(msg != null) {
            return msg;
        }
        else {
            return "";
        }
    }

    public String getSubject() {
        String subject =  values[0];
        if(subject != null) {
            return subject;
        }
        else {
            return "";
        }
    }
}
