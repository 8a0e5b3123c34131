/*
 * Turns XML streams describing a song catalog, per-song details, a display configuration and a
 * pitch configuration into plain holder objects, using Android's pull parser. Each public parse
 * method opens a parser on the stream, steps to the root start tag, hands it to a
 * recursive-descent reader and closes the stream in a finally block. Every reader checks its start
 * tag and loops over child events until its own end tag. It sends each child to readTagText or a
 * nested reader by name and skips unknown children with skipTag, so each call returns with the
 * parser on that element's end tag. parseSongList also publishes catalog-wide settings to static
 * fields of MyApplication. Song objects built from the list are placeholders that mergeFrom later
 * fills from a parsed song_contents stream.
 */
package com.almelio.saxophonesongmaster;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Several nested types (LessonEntry, LessonBundle, LessonContents and the content item and group
 * classes) are inner classes, so their instances exist only through a SongCatalog instance such as
 * the one running the parse.
 */
public class SongCatalog {
	// 名前空間を利用しない
	private static final String NO_NAMESPACE = null;
	
	private String sourcePath = null;
	
	public volatile boolean active = true;
	
	public SongCatalog(String path) {
		sourcePath = path;
	}
	
	/**
	 * Reads a song_contents element into a detail Song whose sections carry URLs and data but no
	 * titles. The titles are kept from the list-built song when mergeFrom copies these sections
	 * across. A child that appears twice overwrites the earlier value, and an absent child leaves
	 * its field null.
	 */
	private Song parseSongContents(XmlPullParser parser) throws IOException, XmlPullParserException {
		Song song = new Song();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "song_contents");

        LectureInfo lecture = null;
        BuyInfo buy = null;
        RehearsalInfo rehearsal = null;
        NoteInfo note = null;
        List<SongEntry> practices = null;
        String metronome = null;
        // Each branch consumes its child through the child's end tag, so the next END_TAG seen at
        // this level is song_contents' own and ends the loop; text and whitespace events are
        // passed over by the check below.
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("url_lesson")) {
        		// Only the URL is known here; the title stays null until mergeFrom restores the
        		// list's title.
        		lecture = new LectureInfo(null, readTagText(parser, "url_lesson"), null, null);
        	} else if (name.equals("buy")) {
        		buy = parseBuy(parser);
        	} else if (name.equals("rehearsal")) {
        		rehearsal = parseRehearsal(parser);
        	} else if (name.equals("url_note")) {
        		// NoteInfo takes its URL as the last constructor argument, so the URL goes in that
        		// position and the three other slots stay null.
        		note = new NoteInfo(null, null, null, readTagText(parser, "url_note"));
        	} else if (name.equals("practices")) {
        		practices = parsePractices(parser);
        	} else if (name.equals("metronome")) {
        		metronome = readTagText(parser, "metronome");
        	} else {
        		skipTag(parser);
        	}
        }
        
        song.lecture = lecture;
        song.buy = buy;
        song.rehearsal = rehearsal;
        song.note = note;
        song.practices = practices;
        song.metronome = metronome;

        return song;
	}
	
	/**
	 * Same as readTagText(parser, "song_id"): it returns the element's text with the parser left
	 * on the song_id end tag.
	 */
	private String parseSongId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "song_id");
        String id = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "song_id");
        return id;
	}
	
	// テキスト情報を取得し、次のタグに移動する (開始タグがあること前提)
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    // Only the literal character sequence "<br />" in the decoded text is turned into a
	    // newline, e.g. "a<br />b" becomes "a" and "b" on two lines; other markup is left as it
	    // is.
	    return result.replace("<br />", "\n");
	}
	
	private String parseTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "title");
        return title;
	}
	
	/**
	 * Builds one LessonEntry from a lesson element; the free flag is passed on as raw text, and
	 * the LessonEntry constructor turns only the exact string "true" into true.
	 */
	private LessonEntry parseLesson(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "lesson");
        String free = null;
        String url = null;
        String title = null;
        String toc = null;
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("free")) {
        		free = readTagText(parser, "free");
        	} else if (name.equals("title")) {
        		title = readTagText(parser, "title");
        	} else if (name.equals("url")) {
        		url = readTagText(parser, "url");
        	} else if (name.equals("toc")) {
        		toc = readTagText(parser, "toc");
        	} else {
        		skipTag(parser);
        	}
        }
        return new LessonEntry(free, url, title, toc);
	}
	
	/**
	 * Collects lesson children in document order; the list is empty, never null, when the lessons
	 * element has no lesson children.
	 */
	private List<LessonEntry> parseLessons(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "lessons");
		List<LessonEntry> lessons = new ArrayList<LessonEntry>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("lesson")) {
				LessonEntry entry = parseLesson(parser);
				if (entry != null) lessons.add(entry);
			} else {
				skipTag(parser);
			}
		}
		return lessons;
	}

	// URLのベース部分を取得し、タグの終わりまで移動する
	private String parseUrlBase(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "url_base");
        String url = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "url_base");
        
        return url;
	}	
	
	// 現在のタグをスキップして終了タグまで移動する
	private void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        // Calling this anywhere but on a start tag would lose track of depth, so the
	        // precondition is enforced by throwing IllegalStateException.
	        throw new IllegalStateException();
	    }
	    
	    int depth = 1;
	    while (depth != 0) {
	    	switch (parser.next()) {
	    	case XmlPullParser.END_TAG:
	    		--depth;
	    		break;
	    	case XmlPullParser.START_TAG:
	    		++depth;
	    		break;
	    	}
	    }
	}	
	
	/**
	 * Turns each known child of a lesson element into a content item in document order. Items keep
	 * their raw tag text, and splitting it into URL, label and times is deferred to each item's
	 * process().
	 */
	private LessonSection parseLessonSection(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "lesson");
        LessonSection section = new LessonSection();
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	// The attribute must be read while the parser is still on the child's start tag,
        	// before readTagText moves it to the end tag. Only the exact value "true" turns
        	// cascade on; a missing or other value gives false.
        	String cascade = parser.getAttributeValue(null, "cascade");
        	boolean c = false;
        	if (cascade != null) c = cascade.equals("true");
        	if (name.equals("title")) {
        		String title = readTagText(parser, "title");
        		section.add(new TitleItem(title, c, section));
        	} else if (name.equals("video")) {
        		String video = readTagText(parser, "video");
        		section.add(new VideoItem(video, c, section));
        	} else if (name.equals("entire")) {
        		String entire = readTagText(parser, "entire");
        		section.add(new EntireItem(entire, c, section));
        	} else if (name.equals("madi")) {
        		String madi = readTagText(parser, "madi");
        		section.add(new MadiItem(madi, c, section));
        	} else {
        		skipTag(parser);
        	}
        }
        return section;
	}
	
	/**
	 * Reads lesson_contents into a LessonContents. sections stays null when there is no lessons
	 * child and is otherwise the mixed list from parseLessonItems.
	 */
	private LessonContents parseLessonContents(XmlPullParser parser) throws IOException, XmlPullParserException {
        LessonContents contents = new LessonContents();
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "lesson_contents");
		String title = null;
		String lecturer = null;
		String detail = null;
		List<ContentGroup> sections = null;
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("title")) {
        		title = readTagText(parser, "title");
        	} else if (name.equals("lecturer")) {
        		lecturer = readTagText(parser, "lecturer");
        	} else if (name.equals("detail")) {
        		detail = readTagText(parser, "detail");
        	} else if (name.equals("lessons")) {
        		sections = parseLessonItems(parser);
        	} else {
        		skipTag(parser);
        	}
        }
        
        contents.title = title;
        contents.lecturer = lecturer;
        contents.detail = detail;
        contents.sections = sections;
        
        return contents;
	}
	
	/**
	 * preview and lesson children go into one list in document order, e.g. preview, lesson,
	 * lesson; callers tell them apart through ContentGroup.getType().
	 */
	private List<ContentGroup> parseLessonItems(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "lessons");
		List<ContentGroup> groups = new ArrayList<ContentGroup>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
        	if (name.equals("preview")) {
        		PreviewSection section = parsePreviewSection(parser);
        		if (section != null) groups.add(section);
        	} else if (name.equals("lesson")) {
        		LessonSection section = parseLessonSection(parser);
        		if (section != null) groups.add(section);
        	} else {
        		skipTag(parser);
        	}
		}
		return groups;
	}
	
	/**
	 * A preview group accepts only title and video items; entire and madi children are skipped
	 * here, although parseLessonSection accepts them.
	 */
	private PreviewSection parsePreviewSection(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "preview");
        PreviewSection section = new PreviewSection();
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	String cascade = parser.getAttributeValue(null, "cascade");
        	boolean c = false;
        	if (cascade != null) c = cascade.equals("true");
        	if (name.equals("title")) {
        		String title = readTagText(parser, "title");
        		section.add(new TitleItem(title, c, section));
        	} else if (name.equals("video")) {
        		String video = readTagText(parser, "video");
        		section.add(new VideoItem(video, c, section));
        	} else {
        		skipTag(parser);
        	}
        }
        return section;
	}

	/**
	 * urlBase starts as "ads/" and is replaced only when the ad has its own url_base child.
	 * MediaInfo parses pos and time into numbers in its constructor.
	 */
	private MediaInfo parseAd(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "ad");
		
        String img = null;
        String pos = null;
        String url = null;
        String time = null;
        String urlBase = "ads/";
        
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("img")) {
        		img = readTagText(parser, "img");
        	} else if (name.equals("pos")) {
        		pos = readTagText(parser, "pos");
        	} else if (name.equals("url")) {
        		url = readTagText(parser, "url");
        	} else if (name.equals("url_base")) {
        		urlBase = readTagText(parser, "url_base");
        	} else if (name.equals("time")) {
        		time = readTagText(parser, "time");
        	} else {
        		skipTag(parser);
        	}
        }
        
        return new MediaInfo(img, pos, urlBase, url, time);
	}
	
	/**
	 * Builds the purchase section of a detail song; a missing child leaves its field null.
	 */
	private BuyInfo parseBuy(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "buy");
		
        String title = null;
        String price = null;
        String color = null;
        String color2 = null;
        
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("title")) {
        		title = readTagText(parser, "title");
        	} else if (name.equals("price")) {
        		price = readTagText(parser, "price");
        	} else if (name.equals("color")) {
        		color = readTagText(parser, "color");
        	} else if (name.equals("color2")) {
        		color2 = readTagText(parser, "color2");
        	} else {
        		skipTag(parser);
        	}
        }
        
        return new BuyInfo(title, price, color, color2);		
	}
		
	/**
	 * The same structure appears under song_colors, menu_colors and madi_practice_colors, so the
	 * caller passes the tag name. The ColorSet is built only after the loop, so num_colors may
	 * come before or after the color lists.
	 */
	private ColorSet parseColorSet(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		
        int count = 0;
        String normalColors = null;
        String pressedColors = null;
        String fgColors = null;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("num_colors")) {
				// A non-numeric num_colors throws NumberFormatException, which ends the whole
				// parse. When the child is absent the count stays 0 and every color array is
				// empty.
				count = Integer.valueOf(readTagText(parser, "num_colors"));
			} else if (name.equals("normal_bg")) {
				normalColors = readTagText(parser, "normal_bg");
			} else if (name.equals("pressed_bg")) {
				pressedColors = readTagText(parser, "pressed_bg");
			} else if (name.equals("fg")) {
				fgColors = readTagText(parser, "fg");
			} else {
				skipTag(parser);
			}
		}
			
		return new ColorSet(count, normalColors, pressedColors, fgColors);		
	}

	/**
	 * Reads the root conf element of a configuration stream. Absent children keep fixed defaults:
	 * low "100", high "120" and hScrollMadiWidth "295". The three "_h" strings default to "", and
	 * the other fields stay null. The rehearsal field of the result is not set here.
	 */
	private Advert parseAdvert(XmlPullParser parser) throws IOException, XmlPullParserException {
        Advert conf = new Advert();
        
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "conf");
        String auto_highlights = null;
        
        String auto_highlights_h = "";
        String auto_scroll = null;
        String auto_scroll_h = "";
        String url_score_h = "";
        String low = "100";
        String high = "120";
        String metronome = null;
        String url_mr = null;
        String url_mr_guide = null;
        String hScrollMadiWidth = "295";
        String scoreUrl = null;
        
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("auto_highlights")) {
        		auto_highlights = readTagText(parser, "auto_highlights");
        	} else if (name.equals("auto_highlights_h")) {
        		auto_highlights_h = readTagText(parser, "auto_highlights_h");
        	} else if (name.equals("auto_scroll")) {
        		auto_scroll = readTagText(parser, "auto_scroll");
        	} else if (name.equals("auto_scroll_h")) {
        		auto_scroll_h = readTagText(parser, "auto_scroll_h");
            } else if (name.equals("low")) {
            	// low and high use readText rather than readTagText, so the end tag's name is not
            	// checked, but readText still leaves the parser on the end tag. An empty element
            	// sets the value to "", not to the default.
            	low = readText(parser);
            } else if (name.equals("high")) {
            	high = readText(parser);
            } else if (name.equals("metronome")) {
            	metronome = readTagText(parser, "metronome");
            } else if (name.equals("url_mr")) {
            	url_mr = readTagText(parser, "url_mr");
            } else if (name.equals("url_mr_guide")) {
            	url_mr_guide = readTagText(parser, "url_mr_guide");
            } else if (name.equals("h_scroll_madi_w")) {
            	hScrollMadiWidth = readTagText(parser, "h_scroll_madi_w");
            } else if (name.equals("score_url")) {
            	scoreUrl = readTagText(parser, "score_url");
            } else if (name.equals("url_score_h")) {
        		url_score_h = readTagText(parser, "url_score_h");
            } else {
        		skipTag(parser);
        	}
        }
        
        conf.autoHighlights = auto_highlights;
        conf.autoHighlightsH = auto_highlights_h;
        conf.autoScroll = auto_scroll;
        conf.autoScrollH = auto_scroll_h;
        conf.low = low;
        conf.high = high;
        conf.metronome = metronome;
        conf.urlMr = url_mr;
        conf.urlMrGuide = url_mr_guide;
        conf.hScrollMadiWidth = hScrollMadiWidth;
        conf.scoreUrl = scoreUrl;
        conf.urlScoreH = url_score_h;
        return conf;
	}

	/**
	 * Returns a flysheet as an (id, html_text) pair; either part is null when its child is
	 * missing.
	 */
	private StringPair parseFlysheet(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "flysheet");
        
        String id = null;
        String text = null;
        
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("id")) {
        		id = readTagText(parser, "id");
            } else if (name.equals("html_text")) {
            	text = readTagText(parser, "html_text");
            } else {
        		skipTag(parser);
        	}
        }
        
        return new StringPair(id, text);
	}
	
	/**
	 * Reads a lesson_contents_hansm element into a LessonBundle; lessons stays null when no
	 * lessons child is present.
	 */
	private LessonBundle parseLessonContentsHansm(XmlPullParser parser) throws IOException, XmlPullParserException {
		LessonBundle bundle = new LessonBundle();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "lesson_contents_hansm");
        String title = null;
        String lecturer = null;
        String detail = null;
        String price = null;
        List<LessonEntry> lessons = null;
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
			if (name.equals("title")) {
				title = readTagText(parser, "title");
			} else if (name.equals("lecturer")) {
				lecturer = readTagText(parser, "lecturer");
			} else if (name.equals("detail")) {
				detail = readTagText(parser, "detail");
			} else if (name.equals("price")) {
				price = readTagText(parser, "price");
			} else if (name.equals("lessons")) {
				lessons = parseLessons(parser);
			} else {
        		skipTag(parser);
        	}
        }
        bundle.title = title;
        bundle.lecturer = lecturer;
        bundle.detail = detail;
        bundle.price = price;
        bundle.lessons = lessons;
        return bundle;
	}

	/**
	 * The pitch configuration's root is also named conf. Each madi child becomes a SongEntry
	 * through parsePractice, with a null title and its times in seconds. low and high default to
	 * "100" and "120" and are read like those in parseAdvert.
	 */
	private PitchRange parsePitchRange(XmlPullParser parser) throws IOException, XmlPullParserException {
        PitchRange pr = new PitchRange();
        
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "conf");
        String low = "100";
        String high = "120";
        
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
            if (name.equals("madi")) {
                SongEntry entry = parsePractice(parser, "madi");
                if (entry != null) pr.entries.add(entry);
            } else if (name.equals("low")) {
            	low = readText(parser);
            } else if (name.equals("high")) {
            	high = readText(parser);
            } else {
        		skipTag(parser);
        	}
        }
        
        pr.low = low;
        pr.high = high;
        
        return pr;
	}
	
	/**
	 * Reads one membership element; missing name, id or price stay null.
	 */
	private CatalogExtra parseMembership(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "membership");
        
        String name = null;
        String id = null;
        String price = null;
        
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String tag = parser.getName();
        	if (tag.equals("name")) {
        		name = readTagText(parser, "name");
            } else if (tag.equals("id")) {
            	id = readTagText(parser, "id");
            } else if (tag.equals("price")) {
            	price = readTagText(parser, "price");
            } else {
        		skipTag(parser);
        	}
        }
        
        return new CatalogExtra(name, id, price);
	}
	
	/**
	 * Unlike the other readers, this one does not check its start tag and simply loops from the
	 * current position. It must therefore be called with the parser on the memberships start tag.
	 */
	private SongCollection parseMemberships(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<CatalogExtra> memberships = new ArrayList<CatalogExtra>();
		String priceString = null;
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
        	if (name.equals("membership")) {
        		memberships.add(parseMembership(parser));
            } else if (name.equals("member_price")) {
            	priceString = readTagText(parser, "member_price");
            } else {
        		skipTag(parser);
        	}
        }
        return new SongCollection(memberships, priceString);
	}
	
	/**
	 * Reads the per-section display titles that parseSong uses to label the placeholder sections
	 * it builds.
	 */
	private MenuTitle parseMenuTitle(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		
        String preview = null;
        String buy = null;
        String lesson = null;
        String rehearsal = null;
        String note = null;
        String practice = null;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("preview")) {
				preview = readTagText(parser, "preview");
			} else if (name.equals("buy")) {
				buy = readTagText(parser, "buy");
			} else if (name.equals("lesson")) {
				lesson = readTagText(parser, "lesson");
			} else if (name.equals("rehearsal")) {
				rehearsal = readTagText(parser, "rehearsal");
			} else if (name.equals("note")) {
				note = readTagText(parser, "note");
			} else if (name.equals("practice")) {
				practice = readTagText(parser, "practice");
			} else {
				skipTag(parser);
			}
		}
			
		return new MenuTitle(preview, buy, lesson, rehearsal, note, practice);		
	}
	
	/**
	 * Both require calls throw XmlPullParserException if the parser is not on a start tag or end
	 * tag of this exact name. This keeps each child handler in step with its caller's loop.
	 */
	private String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		String text;
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);			
        return text;
	}
	
	// 現在のタグからAA:BB:CC(AAはHH, BBはMM, CCはSS)の時間情報を取得し、タグを終了する
	private int readTimeTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        String time = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);			
        
        String[] tm = time.split(":");
        return (Integer.valueOf(tm[0]) * 3600 + Integer.valueOf(tm[1]) * 60 + Integer.valueOf(tm[2]));
	}	
	
	// 現在のタグから練習用の曲情報を取り出す
	private SongEntry parsePractice(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		
		String subtitle = null;
		String color = null;
		String color2 = null;
		String fgColor = null;
		String noteUrl = null;
		String metronomeUrl = null;
		String mrUrl = null;
		String guideUrl = null;
		String introUrl = null;
		int start = 0;
		int end = 0;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("subtitle")) {
				subtitle = readTagText(parser, "subtitle");
			} else if (name.equals("color")) {
				color = readTagText(parser, "color");
			} else if (name.equals("color2")) {
				color2 = readTagText(parser, "color2");
			} else if (name.equals("fg_color")) {
				fgColor = readTagText(parser, "fg_color");
			} else if (name.equals("url_note")) {
				noteUrl = readTagText(parser, "url_note");
			} else if (name.equals("url_metronome")) {
				metronomeUrl = readTagText(parser, "url_metronome");
			} else if (name.equals("url_mr")) {
				mrUrl = readTagText(parser, "url_mr");
			} else if (name.equals("url_guide")) {
				guideUrl = readTagText(parser, "url_guide");
			} else if (name.equals("url_intro")) {
				introUrl = readTagText(parser, "url_intro");
			} else if (name.equals("t1")) {
				start = readTimeTag(parser, "t1");
			} else if (name.equals("t2")) {
				end = readTimeTag(parser, "t2");
			} else {
				skipTag(parser);
			}
		}
			
		return new SongEntry(null, subtitle, color, color2, fgColor, noteUrl, metronomeUrl, mrUrl, guideUrl, introUrl, start, end);		
	}
	
	/**
	 * Collects practice children in document order into a list that is empty, not null, when none
	 * are present.
	 */
	private List<SongEntry> parsePractices(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<SongEntry> practices = new ArrayList<SongEntry>();
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "practices");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("practice")) {
				SongEntry info = parsePractice(parser, "practice");
				if (info != null) practices.add(info);
			} else {
        		skipTag(parser);
        	}
		}
		return practices;
	}
	
	/**
	 * Reads a detail song's rehearsal section. hScrollMadiWidth defaults to "295" like the conf
	 * value, the other strings default to null, and a nested ad element becomes a MediaInfo.
	 */
	private RehearsalInfo parseRehearsal(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "rehearsal");
		
		String title = null;
		String color = null;
		String color2 = null;
		String mrUrl = null;
		String arUrl = null;
		String urlScore = null;
		String urlScoreH = null;
		String autoScroll = null;
		String autoScrollH = null;
		String autoHighlights = null;
		String autoHighlightsH = null;
		MediaInfo ad = null;
		String hScrollMadiWidth = "295";
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("title")) {
				title = readTagText(parser, "title");
			} else if (name.equals("color")) {
				color = readTagText(parser, "color");
			} else if (name.equals("color2")) {
				color2 = readTagText(parser, "color2");
			} else if (name.equals("url_mr")) {
				mrUrl = readTagText(parser, "url_mr");
			} else if (name.equals("url_ar")) {
				arUrl = readTagText(parser, "url_ar");
			} else if (name.equals("h_scroll_madi_w")) {
				hScrollMadiWidth = readTagText(parser, "h_scroll_madi_w");
			} else if (name.equals("url_score")) {
				urlScore = readTagText(parser, "url_score");
			} else if (name.equals("url_score_h")) {
				urlScoreH = readTagText(parser, "url_score_h");
			} else if (name.equals("auto_scroll")) {
				autoScroll = readTagText(parser, "auto_scroll");
			} else if (name.equals("auto_scroll_h")) {
				autoScrollH = readTagText(parser, "auto_scroll_h");
			} else if (name.equals("auto_highlights")) {
				autoHighlights = readTagText(parser, "auto_highlights");
			} else if (name.equals("auto_highlights_h")) {
				autoHighlightsH = readTagText(parser, "auto_highlights_h");
			} else if (name.equals("ad")) {
				ad = parseAd(parser);
			} else {
				skipTag(parser);
			}
		}
			
		return new RehearsalInfo(title, color, color2, mrUrl, arUrl, hScrollMadiWidth, urlScore, urlScoreH, autoScroll, autoScrollH, autoHighlights, autoHighlightsH, ad);
	}

	/**
	 * Reads the searches element like a color set but without fg. The resulting SearchConfig's
	 * entries stay null until parseEntries is called on it separately.
	 */
	private SearchConfig parseSearches(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		
        int count = 0;
        String normalColors = null;
        String pressedColors = null;
        String search_alto = null;
        String search_tenor = null;
        String search_lesson = null;

        while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("num_colors")) {
				count = Integer.valueOf(readTagText(parser, "num_colors"));
			} else if (name.equals("normal_bg")) {
				normalColors = readTagText(parser, "normal_bg");
			} else if (name.equals("pressed_bg")) {
				pressedColors = readTagText(parser, "pressed_bg");
			} else if (name.equals("search_alto")) {
				search_alto = readTagText(parser, "search_alto");
			} else if (name.equals("search_tenor")) {
				search_tenor = readTagText(parser, "search_tenor");
			} else if (name.equals("search_lesson")) {
				search_lesson = readTagText(parser, "search_lesson");
			} else {
				skipTag(parser);
			}
		}
		return new SearchConfig(count, normalColors, pressedColors, search_alto, search_tenor, search_lesson);		
	}
	
	/**
	 * Reads one song element of the catalog into a SongInfo. A Song with placeholder sections is
	 * built only when an xml child is present; otherwise SongInfo.song is null. Absent children
	 * keep the fixed default strings set below, so flags such as comp, event and song_active are
	 * never null.
	 */
	private SongInfo parseSong(XmlPullParser parser, MenuTitle menuTitle) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "song");
		// タグのデータを読み込む
		String songId = null;
		String urlBase = null;
		String title = null;
		String birthday = null;
		String category = null;
		String color = "";
		String color2 = "";
		String fgColor = "";
		String comp = "false";
		String due = null;
		LessonBundle lessonBundle = null;
		LessonContents lessonContents = null;
		String instType = null;
		String search = null;
		String numSold = "0";
		String dIcon = null;
		String event = "false";
		String songActive = "true";
		String lastModified = "1970-01-01";
		String previewUrl = null;
		String xml = null;
		ButtonFlags flags = null;
		String urlAlbumCover = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("song_id")) {
				songId = parseSongId(parser);
			} else if (name.equals("search")) {
				search = readTagText(parser, "search");
			} else if (name.equals("birthday")) {
				birthday = readTagText(parser, "birthday");
			} else if (name.equals("url_base")) {
				urlBase = parseUrlBase(parser);
			} else if (name.equals("category")) {
				category = readTagText(parser, "category");
			} else if (name.equals("inst_type")) {
				instType = readTagText(parser, "inst_type");
			} else if (name.equals("title")) {
				title = parseTitle(parser);
			} else if (name.equals("color")) {
				color = readTagText(parser, "color");
			} else if (name.equals("color2")) {
				color2 = readTagText(parser, "color2");
			} else if (name.equals("fg_color")) {
				fgColor = readTagText(parser, "fg_color");
			} else if (name.equals("comp")) {
				comp = readTagText(parser, "comp");
			} else if (name.equals("due")) {
				due = readTagText(parser, "due");
			} else if (name.equals("num_sold")) {
				numSold = readTagText(parser, "num_sold");
			} else if (name.equals("d_icon")) {
				dIcon = readTagText(parser, "d_icon");
			} else if (name.equals("event")) {
				event = readTagText(parser, "event");
			} else if (name.equals("song_active")) {
				songActive = readTagText(parser, "song_active");
			} else if (name.equals("last_modified")) {
				lastModified = readTagText(parser, "last_modified");
			} else if (name.equals("url_preview")) {
				previewUrl = readTagText(parser, "url_preview");
			} else if (name.equals("url_album_cover")) {
				urlAlbumCover = readTagText(parser, "url_album_cover");
			} else if (name.equals("xml")) {
				xml = readTagText(parser, "xml");
			} else if (name.equals("buttons")) {
				// The buttons text is split into four section counts. parse() catches its own
				// errors, so a malformed value leaves the counts it did not reach at 0, and those
				// sections are not created.
				flags = new ButtonFlags(readTagText(parser, "buttons"));
				flags.parse();
			} else if (name.equals("lesson_contents_hansm")) {
				lessonBundle = parseLessonContentsHansm(parser);
			} else if (name.equals("lesson_contents")) {
				lessonContents = parseLessonContents(parser);
			} else {
				skipTag(parser);
			}
		}
		
		Song song = null;
		
		if (xml != null) {
			song = new Song();
			song.xml = xml;			
			// A song without bar practice has an empty list, which the song screen and mergeFrom
			// walk like any other.
			song.practices = new ArrayList<SongEntry>();
			// menuTitle is whatever menu_title was read before this song. A song with an xml
			// child must therefore come after menu_title in the list, because its titles are read
			// from it here.
			if (previewUrl != null) song.preview = new PreviewInfo(menuTitle.preview, previewUrl, null, null, null);
			if (flags != null) {
				// Each count above zero creates a section holding only its menu title. Practices
				// get one entry per count, numbered from "1", e.g. a count of 3 gives subtitles
				// "1", "2" and "3".
				if (flags.lectureCount > 0) song.lecture = new LectureInfo(menuTitle.lesson, null, null, null);
				if (flags.rehearsalCount > 0) song.rehearsal = new RehearsalInfo(menuTitle.rehearsal);
				if (flags.noteCount > 0) song.note = new NoteInfo(menuTitle.note, null, null, null);
				if (flags.practiceCount > 0) {
					for (int i = 0;i < flags.practiceCount;++i) {
						song.practices.add(new SongEntry(menuTitle.practice, Integer.toString(i + 1)));
					}
				}
			}
			// buy and cover are created for every song with an xml child, whatever the flags; the
			// cover URL is null when url_album_cover is absent.
			song.buy = new BuyInfo(menuTitle.buy, null, null, null);
			song.cover = new CoverInfo(urlAlbumCover);
		}
				
		// song may be null here, and purchasedFlag is not taken from the XML; the SongInfo
		// constructor sets it to "false".
		return new SongInfo(songId, urlBase, title, birthday, category, color, color2, fgColor, comp, due, song, lessonBundle, lessonContents, instType, numSold, dIcon, event, search, lastModified, songActive);
	}
	
	/**
	 * Songs are returned in document order. For the single-valued settings a later tag of the same
	 * name replaces an earlier one, and flysheets accumulate in order.
	 */
	private List<SongInfo> parseSongs(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<SongInfo> songs = new ArrayList<SongInfo>();
		List<StringPair> assets = new ArrayList<StringPair>();
		ColorSets colorSets = new ColorSets();
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "songs");
		SongCollection memberships = null;
		SearchConfig searchConf = null;
		MenuTitle menuTitle = null;
		String minAppVersion = null;
		String latestAppVersion = null;
		String xmlVersion = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("song")) {
				// menuTitle is passed as it stands at this point in the document, so a
				// menu_title read later does not reach songs already parsed.
				SongInfo song = parseSong(parser, menuTitle);
				songs.add(song);
			} else if (name.equals("flysheet")) {
				StringPair flysheet = parseFlysheet(parser);
				assets.add(flysheet);
			} else if (name.equals("memberships")) {
				memberships = parseMemberships(parser);
			} else if (name.equals("min_app_version")) {
				minAppVersion = readTagText(parser, "min_app_version");
			} else if (name.equals("latest_app_version")) {
				latestAppVersion = readTagText(parser, "latest_app_version");
			} else if (name.equals("xml_version")) {
				xmlVersion = readTagText(parser, "xml_version");
			} else if (name.equals("song_colors")) {
				colorSets.songColors = parseColorSet(parser, "song_colors");				
			} else if (name.equals("menu_colors")) {
				colorSets.menuColors = parseColorSet(parser, "menu_colors");				
			} else if (name.equals("madi_practice_colors")) {
				colorSets.madiPracticeColors = parseColorSet(parser, "madi_practice_colors");				
			} else if (name.equals("searches")) {
				searchConf = parseSearches(parser, "searches");
			} else if (name.equals("menu_title")) {
				menuTitle = parseMenuTitle(parser, "menu_title");				
			} else {
				skipTag(parser);
			}
		}
		
		// Results are published through static fields, replacing whatever an earlier parse left
		// there. Missing tags publish null, except assets and colorSets, which are always objects.
		MyApplication.flysheets = assets;
		MyApplication.packData = memberships;
		MyApplication.colorSets = colorSets;
		MyApplication.searchConfig = searchConf;
		MyApplication.menuTitle = menuTitle;
		MyApplication.versionInfo = new VersionInfo(minAppVersion, latestAppVersion, xmlVersion);
		MyApplication.parseXmlVersions();
		
		return songs;
	}
	
	/**
	 * nextTag() skips the prolog and leading whitespace to the root start tag, which parseSongs
	 * requires to be songs. The null encoding lets the parser detect it from the stream. The
	 * stream is closed on both normal return and exception.
	 */
	public List<SongInfo> parseSongList(InputStream in) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return parseSongs(parser);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Parses a configuration stream whose root must be conf; the stream is closed whether or not
	 * parsing succeeds.
	 */
	public Advert parseConfig(InputStream in) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			Advert conf = parseAdvert(parser);
			return conf;
		} finally {
			in.close();
		}
	}
	
	/**
	 * Parses a pitch configuration stream, whose root is also conf, into a PitchRange; the stream
	 * is closed in every case.
	 */
	public PitchRange parsePitchConfig(InputStream in) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			PitchRange pr = parsePitchRange(parser);
			return pr;
		} finally {
			in.close();
		}
	}
	
	/**
	 * Parses a song_contents stream into a detail Song meant to be merged into a list-built song
	 * with mergeFrom; the stream is closed in every case.
	 */
	public Song parseSongContentsStream(InputStream in) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();			
			Song song = parseSongContents(parser);
			return song;
		} finally {
			in.close();
		}
	}
	
	public static class StringPair {
		public final String id;
		public final String htmlText;
		
		private StringPair(String id, String htmlText) {
			this.id = id;
			this.htmlText = htmlText;
		}
	}
	
	/**
	 * One catalog entry as read by parseSong. The XML-derived strings are final. song,
	 * lessonBundle, lessonContents and purchasedFlag can be reassigned after parsing.
	 */
	public static class SongInfo {
		public final String songId;
		public final String urlBase;
		public final String title;
		public final String birthday;
		public final String category;
		public final String color;
		public final String color2;
		public final String fgColor;
		public final String comp;
		public final String due;
		Song song;
		LessonBundle lessonBundle;
		LessonContents lessonContents;
		public String purchasedFlag;
		public final String instType;
		public final String numSold;
		public final String dIcon;
		public final String event;
		public final String search;
		public final String lastModified;
		public final String songActive;
		
		String extra1 = null;
		String extra2 = null;
		String extra3 = null;
		String extra4 = null;
		
		private SongInfo(
				String songId,
				String urlBase,
				String title,
				String birthday, 
				String category, 
				String color,
				String color2,
				String fgColor,		
				String comp,
				String due,
				Song song,
				LessonBundle lessonBundle,
				LessonContents lessonContents,
				String instType,
				String numSold,
				String dIcon,
				String event,
				String search,
				String lastModified,
				String songActive) {
			this.songId = songId;
			this.urlBase = urlBase;
			this.title = title;
			this.birthday = birthday;
			this.category = category;
			this.color = color;
			this.color2 = color2;
			this.fgColor = fgColor;
			this.comp = comp;
			this.due = due;
			this.song = song;
			this.lessonBundle = lessonBundle;
			this.lessonContents = lessonContents;
			this.purchasedFlag = "false";
			this.instType = instType;
			this.numSold = numSold;
			this.dIcon = dIcon;
			this.event = event;
			this.search = search;
			this.lastModified = lastModified;
			this.songActive = songActive;
		}
	}
	
	/**
	 * title is the only non-final field because mergeFrom writes the list's title back onto
	 * entries taken from the detail song.
	 */
	public static class SongEntry {
		public String title;
		public final String subtitle;
		public final String color;
		public final String color2;
		public final String fgColor;
		public final String noteUrl;
		public final String metronomeUrl;
		public final String mrUrl;
		public final String guideUrl;
		public final String introUrl;
		public final int startSeconds;
		public final int endSeconds;
		
		/**
		 * Used by parsePractice, which always passes a null title; start and end are in seconds.
		 */
		private SongEntry(
				String title,
				String subtitle,
				String color,
				String color2,
				String fgColor,
				String noteUrl,
				String metronomeUrl,
				String mrUrl,
				String guideUrl,
				String introUrl,
				int start,
				int end) {
			this.title = title;
			this.subtitle = subtitle;
			this.color = color;
			this.color2 = color2;
			this.fgColor = fgColor;
			this.noteUrl = noteUrl;
			this.metronomeUrl = metronomeUrl;
			this.mrUrl = mrUrl;
			this.guideUrl = guideUrl;
			this.introUrl = introUrl;
			this.startSeconds = start;
			this.endSeconds = end;
		}
		
		/**
		 * Placeholder built by parseSong with the menu's practice title and a running number;
		 * every other field is null and both times are 0.
		 */
		private SongEntry(
			String title,
			String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
			this.color = null;
			this.color2 = null;
			this.fgColor = null;
			this.noteUrl = null;
			this.metronomeUrl = null;
			this.mrUrl = null;
			this.guideUrl = null;
			this.introUrl = null;
			this.startSeconds = 0;
			this.endSeconds = 0;
		}
	}
	
	/**
	 * entries is created with the object and filled by parsePitchRange; low and high hold the raw
	 * strings, defaults included.
	 */
	public static class PitchRange {
		public String low;
		public String high;
		
		public final List<SongEntry> entries = new ArrayList<SongEntry>();
		
		private PitchRange() {
		}

	}
	
	/**
	 * A one-way marker: mark() sets it, and nothing in this class clears it again.
	 */
	public static class Advert {
		public RehearsalInfo rehearsal;
		public String urlMr;
		public String urlMrGuide;
		public String hScrollMadiWidth;
		public String scoreUrl;
		public String urlScoreH;
		public String autoScroll;
		public String autoScrollH;
		public String autoHighlights;
		public String autoHighlightsH;
		public String low;
		public String high;
		public String metronome;
		private boolean marked = false;
		
		private Advert() {
		}
		
		public boolean isMarked() {
			return marked;
		}
		
		public void mark() {
			marked = true;
		}
	}
	
	/**
	 * title is mutable so mergeFrom can carry the list's title onto the detail object that
	 * replaces the placeholder.
	 */
	public static class RehearsalInfo {
		public String title;
		public final String color;
		public final String color2;
		public final String urlMr;
		public final String urlAr;
		public final String hScrollMadiWidth;
		public final String urlScore;
		public final String urlScoreH;
		public final String autoScroll;
		public final String autoScrollH;
		public final String autoHighlights;
		public final String autoHighlightsH;
		public final MediaInfo ad;
		
		public RehearsalInfo(String title, String color, String color2, String mrUrl, String arUrl, String hScrollMadiWidth, String urlScore, String urlScoreH, String autoScroll, String autoScrollH, String autoHighlights, String autoHighlightsH, MediaInfo ad) {
			this.title = title;
			this.color = color;
			this.color2 = color2;
			this.urlMr = mrUrl;
			this.urlAr = arUrl;
			this.hScrollMadiWidth = hScrollMadiWidth;
			this.urlScore = urlScore;
			this.urlScoreH = urlScoreH;
			this.autoScroll = autoScroll;
			this.autoScrollH = autoScrollH;
			this.autoHighlights = autoHighlights;
			this.autoHighlightsH = autoHighlightsH;
			this.ad = ad;
		}
		
		/**
		 * Placeholder made by parseSong that holds only the menu's rehearsal title; every other
		 * field is null.
		 */
		public RehearsalInfo(String title) {
			this.title = title;
			this.color = null;
			this.color2 = null;
			this.urlMr = null;
			this.urlAr = null;
			this.hScrollMadiWidth = null;
			this.urlScore = null;
			this.urlScoreH = null;
			this.autoScroll = null;
			this.autoScrollH = null;
			this.autoHighlights = null;
			this.autoHighlightsH = null;
			this.ad = null;			
		}
	}
	
	public static class ColorSets {
		public ColorSet songColors;
		public ColorSet menuColors;
		public ColorSet madiPracticeColors;
	}
	
	/**
	 * Holds count colors per state as strings, one array each for normal background, pressed
	 * background and foreground.
	 */
	public static class ColorSet {
		public final int count;
		public final String normalColors[];
		public final String pressedColors[];
		
		public final String fgColors[];
		
		/**
		 * The source list is split on commas or semicolons and trimmed. For count 2, "#ff000000,
		 * #ff111111" fills two entries and extra items beyond count are ignored. A list shorter
		 * than count throws ArrayIndexOutOfBoundsException out of the constructor. A null or empty
		 * source fills every slot with "#ffffffff".
		 */
		public void fillColors(String colors[], String src) {
			if (src != null && !src.isEmpty()) {			
				String s[] = src.trim().split("[,;]");
				for (int i = 0;i < count;++i) colors[i] = s[i].trim();
			}
			else {
				for (int i = 0;i < count;++i) colors[i] = "#ffffffff";
			}
		}
		
		/**
		 * The arrays are sized from nColors before filling, so fillColors writes exactly nColors
		 * entries into each one.
		 */
		private ColorSet(int nColors, String normalColorsIn, String pressedColorsIn, String fgColorsIn) {
			this.count = nColors;
			this.normalColors = new String[nColors];
			this.pressedColors = new String[nColors];
			this.fgColors = new String[nColors];
			
			fillColors(normalColors, normalColorsIn);
			fillColors(pressedColors, pressedColorsIn);
			fillColors(fgColors, fgColorsIn);
		}
	}
	
	/**
	 * parseSong fills only title and url; the other three fields are always null in the shown
	 * code.
	 */
	public static class PreviewInfo {
		public final String title;
		public final String url;
		public final String imageUrl;
		public final String altUrl;
		public final String extraUrl;
		
		private PreviewInfo(String title, String url, String imageUrl, String altUrl, String extraUrl) {
			this.title = title;
			this.url = url;
			this.imageUrl = imageUrl;
			this.altUrl = altUrl;
			this.extraUrl = extraUrl;
		}
	}
	
	public static class CoverInfo {
		public final String url;
		
		private CoverInfo(String urlString) {
			url = urlString;
		}
	}
	
	/**
	 * Comes from two places: the list gives only the title (parseSong) and song_contents gives
	 * only the URL, and mergeFrom joins them. title is mutable for that purpose.
	 */
	public static class LectureInfo {
		public String title;
		public final String url;
		public final String secondUrl;
		public final String thirdUrl;

		private LectureInfo(String title, String url, String secondUrl, String thirdUrl) {
			this.title = title;
			this.url = url;
			this.secondUrl = secondUrl;
			this.thirdUrl = thirdUrl;
		}
	}
	
	/**
	 * Argument order is title, secondUrl, thirdUrl, url, so the single URL from url_note is the
	 * last argument.
	 */
	public static class NoteInfo {
		public String title;
		public final String secondUrl;
		public final String thirdUrl;
		public final String url;

		private NoteInfo(String title, String secondUrl, String thirdUrl, String url) {
			this.title = title;
			this.secondUrl = secondUrl;
			this.thirdUrl = thirdUrl;
			this.url = url;
		}
	}
	
	/**
	 * The list-built placeholder has only a title, and the detail version has price and colors but
	 * a null title; mergeFrom keeps the first's title on the second.
	 */
	public static class BuyInfo {
		public String title;
		public final String price;
		public final String color;
		public final String color2;

		private BuyInfo(String title, String price, String color, String color2) {
			this.title = title;
			this.price = price;
			this.color = color;
			this.color2 = color2;
		}
	}
	
	public static class Song {
		PreviewInfo preview;
		CoverInfo cover;
		String xml;
		LectureInfo lecture;
		BuyInfo buy;
		RehearsalInfo rehearsal;
		NoteInfo note;
		List<SongEntry> practices;
		String metronome;
		
		boolean loaded;
		
		/**
		 * Each section present in the detail song replaces this song's section, and this song's
		 * title is written onto the new object. This requires this song to already hold a matching
		 * section, or the title read throws NullPointerException. The detail object itself gets
		 * the title, so it ends up shared with this song.
		 */
		public void mergeFrom(Song song) {
			if (song.lecture != null) {
				String s = this.lecture.title;
				this.lecture = song.lecture;
				this.lecture.title = s;
			}
			if (song.buy != null) {
				String s = this.buy.title;
				this.buy = song.buy;
				this.buy.title = s;
			}
			if (song.rehearsal != null) {
				String s = this.rehearsal.title;
				this.rehearsal = song.rehearsal;
				this.rehearsal.title = s;
			}
			if (song.note != null) {
				String s = this.note.title;
				this.note = song.note;
				this.note.title = s;
			}
			// Entries are replaced by index and any error is swallowed. If this song has 3
			// placeholders and the detail has 2, entries 0 and 1 are replaced with their titles
			// kept and entry 2 stays a placeholder. A null detail list leaves all entries as they
			// were.
			for (int i = 0;i < this.practices.size();++i) {
				try {
					String s = this.practices.get(i).title;
					this.practices.set(i, song.practices.get(i));
					this.practices.get(i).title = s;
				} catch (Exception e) {
					
				}
			}
			// Copied whether or not the detail stream had a metronome child, so a missing one sets
			// this field to null.
			this.metronome = song.metronome;
		}
		
		private Song() {			
		}
	}
	
	/**
	 * code packs two numbers: getHigh() is code / 100 and getLow() is the remainder, e.g. code
	 * 2105 gives high 21 and low 5.
	 */
	static class SearchEntry {
		private int code;
		private String label;
		
		private SearchEntry(int code, String label) {
			this.code = code;
			this.label = label;
		}
		
		int getLow() {
			return (code - code / 100 * 100);
		}
		
		String getLabel() {
			return label;
		}
		
		int getHigh() {
			return code / 100;
		}
	}
	
	public static class SearchConfig {
		int count;
		public ColorSet colors;
		public String alto;
		public String tenor;
		public String lesson;
		public ArrayList<SearchEntry> entries = null;
		
		/**
		 * The text is read as code,label pairs separated by commas or semicolons, e.g.
		 * "2105,A;3010,B" gives two entries. A trailing odd item is ignored by length/2. Any
		 * failure, such as a non-numeric code or null text, stops parsing and keeps the entries
		 * added so far, so entries is never null after this call.
		 */
		public void parseEntries(String eString) {
			entries = new ArrayList<SearchEntry>();
			
			try {
				String[] sa = eString.trim().split("[,;]");
				for (int i = 0;i < sa.length/2;++i) {
					int code = Integer.parseInt(sa[i * 2].trim());
					String label = sa[i * 2 + 1].trim();
					entries.add(new SearchEntry(code, label));
				}
			} catch (Exception e) {
				// フォーマットが異なった場合は何もしない
			}
		}
		
		/**
		 * Search buttons have no foreground colors, so the color set is built with a null fg list,
		 * which fillColors fills with its default.
		 */
		private SearchConfig(int nColors, String normalColorsIn, String pressedColorsIn, String alto, String tenor, String lesson) {
			this.count = nColors;
			this.colors = new ColorSet(nColors, normalColorsIn, pressedColorsIn, null);
			this.alto = alto;
			this.tenor = tenor;
			this.lesson = lesson;
		}
	}
		
	public class LessonEntry {
		String url;
		String title;
		String toc;
		boolean free;
		
		/**
		 * Only the exact string "true" marks a lesson free; null, "TRUE" or any other text gives
		 * false.
		 */
		private LessonEntry(String freeString, String url, String title, String toc) {
			this.url = url;
			this.title = title;
			this.toc = toc;
			if (freeString != null && freeString.equals("true")) {
				this.free = true;
			} else {
				this.free = false;
			}
		}
	}
	
	/**
	 * Keeps the raw pos and time strings and parses them once, in the constructor, into a
	 * rectangle and a time range.
	 */
	public static class MediaInfo {
		public final String image;
		public final String bounds;
		public final String url;
		public final String timeRange;
		public final String urlBase;

		private float left, top, right, bottom;
		private int startTime;
		private int endTime;
		
		/**
		 * bounds is "left,top,right,bottom" and timeRange is "start,end", with commas or
		 * semicolons as separators. For "10,20,110,70" the width is 100 and the height 50. Any
		 * failure, including null text, resets all six values to 0, even those parsed before the
		 * failing part.
		 */
		private void parseFields() {
			try {
				// 位置データの抽出
				String s[] = bounds.trim().split("[,;]");
				left = Float.parseFloat(s[0].trim());
				top = Float.parseFloat(s[1].trim());
				right = Float.parseFloat(s[2].trim());
				bottom = Float.parseFloat(s[3].trim());
				
				// 時間データの抽出
				s = timeRange.trim().split("[,;]");
				startTime = Integer.parseInt(s[0].trim());
				endTime = Integer.parseInt(s[1].trim());
			} catch (Exception e) {
				left = top = right = bottom = 0;
				startTime = endTime = 0;
			}
		}
		
		private MediaInfo(String image, String bounds, String urlBase, String url, String timeRange) {
			this.image = image;
			this.bounds = bounds;
			this.url = url;
			this.timeRange = timeRange;
			this.urlBase = urlBase;
			this.left = this.top = this.right = this.bottom = 0;
			this.startTime = this.endTime = 0;
			parseFields();
		}
		
		public int getEndTime() {
			return endTime;
		}
		
		public float getHeight() {
			return bottom - top;
		}
		
		public int getStartTime() {
			return startTime;
		}
		
		public float getWidth() {
			return right - left;
		}
		
		public float getLeft() {
			return left;
		}
		
		public float getTop() {
			return top;
		}
	}	
	
	/**
	 * raw is split on semicolons only, e.g. "1;0;2;3" gives lecture 1, rehearsal 0, note 2 and
	 * practice 3. Counts stay 0 until parse() is called, which parseSong does right after
	 * construction.
	 */
	public static class ButtonFlags {
		public final String raw;
		
		public int lectureCount;
		public int rehearsalCount;
		public int noteCount;
		public int practiceCount;

		public void parse() {
			try {
	            // An exception partway leaves the counts already parsed in place and the rest at
	            // 0.
	            String s[] = raw.trim().split("[;]");
	            lectureCount = Integer.parseInt(s[0].trim());
	            rehearsalCount = Integer.parseInt(s[1].trim());
	            noteCount = Integer.parseInt(s[2].trim());
	            practiceCount = Integer.parseInt(s[3].trim());
			} catch (Exception e) {
				// 何もしない
			}
		}		
		
		private ButtonFlags(String raw) {
			this.raw = raw;
		}
	}
	
	public static class CatalogExtra {
		public final String name;
		public final String id;
		public final String price;
		
		private CatalogExtra(String name, String id, String price) {
			this.name = name;
			this.id = id;
			this.price = price;
		}
	}
	
	/**
	 * memberships lists the membership elements in document order and is never null; memberPrice
	 * is null without a member_price child.
	 */
	public static class SongCollection {
		public final List<CatalogExtra> memberships;
		public final String memberPrice;
		
		private SongCollection(List<CatalogExtra> memberships, String memberPrice) {
			this.memberships = memberships;
			this.memberPrice = memberPrice;
		}
	}
	
	/**
	 * Section labels read from menu_title; parseSong copies them into the placeholder sections of
	 * every song that follows menu_title.
	 */
	public static class MenuTitle {
		public final String preview;
		public final String buy;
		public final String lesson;
		public final String rehearsal;
		public final String note;
		public final String practice;
		
		private MenuTitle(String preview, String buy, String lesson, String rehearsal, String note, String practice) {
			this.preview = preview;
			this.buy = buy;
			this.lesson = lesson;
			this.rehearsal = rehearsal;
			this.note = note;
			this.practice = practice;
		}
	}

	/**
	 * Holds the three version strings from the songs element; any of them is null when its tag is
	 * absent.
	 */
	public static class VersionInfo {
		public final String minAppVersion;
		public final String latestAppVersion;
		public final String xmlVersion;
		
		private VersionInfo(String minAppVersion, String latestAppVersion, String xmlVersion) {
			this.minAppVersion = minAppVersion;
			this.latestAppVersion = latestAppVersion;
			this.xmlVersion = xmlVersion;
		}
	}

	public static enum ContentType {
		Title,
		Video,
		Entire,
		Madi,
	}
	
	public class LessonBundle {
		String title;
		String lecturer;
		String detail;
		String price;
		List<LessonEntry> lessons;
		
		private LessonBundle() {
		}
	}
	
	public class LessonContents {
		String title;
		String lecturer;
		String detail;
		List<ContentGroup> sections;
		
		private LessonContents() {
		}
	}
	
	static enum ItemType {
		Preview,
		Lesson,
	}
	
	/**
	 * data holds the raw tag text, and process() derives label and link from it. The processed
	 * flag makes repeated process() calls do nothing. The base getters return -1 for times and
	 * "noneUrl" for the link, for items that have neither.
	 */
	abstract class ContentItem {
		ContentGroup group;
		String label;
		String data;
		boolean cascade;
		boolean processed = false;
		
		public abstract void process();
		
		public boolean isCascade() {
			return cascade;
		}
		
		public int getEnd() {
			return -1;
		}
		
		ContentGroup getGroup() {
			return group;
		}
		
		public int getStart() {
			return -1;
		}
		
		public int getOriginalStart() {
			return -1;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Depends on group being set; every constructor in this class sets it from the group the
		 * item is added to.
		 */
		public boolean isPreview() {
			return (group.getType() == ItemType.Preview);
		}
		
		public abstract ContentType getContentType();
		
		public String getLink() {
			return "noneUrl";
		}
		
		public String getFileName() {
			return "practice.zip";
		}
	}
	
	abstract class ContentGroup {
		public List<ContentItem> items = new ArrayList<ContentItem>();
		
		public abstract ItemType getType();
		
		public void add(ContentItem item) {
			items.add(item);
		}
	}
	
	class PreviewSection extends ContentGroup {
		@Override
		public ItemType getType() {
			return ItemType.Preview;
		}
	}
	
	class LessonSection extends ContentGroup {
		@Override
		public ItemType getType() {
			return ItemType.Lesson;
		}
	}
	
	/**
	 * The title text is its own label, set at construction, so process() only records that it ran.
	 */
	public class TitleItem extends ContentItem {
		public TitleItem(String title, boolean cascade, ContentGroup group) {
			this.group = group;
			this.cascade = cascade;
			data = title;
			label = data;
		}
		
		@Override
		public void process() {
			if (processed) return;
			processed = true;
		}

		@Override
		public ContentType getContentType() {
			return ContentType.Title;
		}
	}
	
	public class VideoItem extends ContentItem {
		String url;
		int originalStart;
		int start;
		int end;
		
		public VideoItem(String video, boolean cascade, ContentGroup group) {
			data = video;
			this.group = group;
			this.cascade = cascade;
		}
		
		/**
		 * data has the form "url;mm:ss;label", e.g. "a;02:05;b" gives url "a", originalStart 2*60
		 * + 5 = 125 and label "b". end stays Integer.MAX_VALUE until setEnd is called.
		 */
		@Override
		public void process() {
			if (processed) return;
			// processed is set before the split, so data that throws (fewer than three parts or a
			// bad time) is not parsed again by a later call.
			processed = true;
			
			String[] e = data.split(";");
			url = e[0];
			label = e[2];
			
			String[] s = e[1].split(":");
			originalStart = Integer.valueOf(s[0]) * 60 + Integer.valueOf(s[1]);
			start = originalStart;
			end = Integer.MAX_VALUE;
		}
		
		@Override
		public int getEnd() {
			return end;
		}
		
		@Override
		public int getStart() {
			return start;
		}
		
		@Override
		public int getOriginalStart() {
			return originalStart;
		}

		@Override
		public ContentType getContentType() {
			return ContentType.Video;
		}
		
		@Override
		public String getLink() {
			return url;
		}
		
		/**
		 * start and end can be moved after processing, while originalStart keeps the value parsed
		 * from the data.
		 */
		public void setEnd(int seconds) {
			end = seconds;
		}
		
		public void setStart(int seconds) {
			start = seconds;
		}
	}
	
	public class EntireItem extends ContentItem {
		String url;

		public EntireItem(String entire, boolean cascade, ContentGroup group) {
			data = entire;
			this.group = group;
			this.cascade = cascade;
		}
		
		/**
		 * data has the form "url;label"; text without a semicolon throws
		 * ArrayIndexOutOfBoundsException after processed is already set.
		 */
		@Override
		public void process() {
			if (processed) return;
			processed = true;

			String[] e = data.split(";");
			url = e[0];
			label = e[1];
		}

		@Override
		public ContentType getContentType() {
			return ContentType.Entire;
		}
		
		@Override
		public String getLink() {
			return url;
		}
	}
	
	public class MadiItem extends ContentItem {
		String url;
		
		public MadiItem(String madi, boolean cascade, ContentGroup group) {
			data = madi;
			this.group = group;
			this.cascade = cascade;
		}
		
		/**
		 * Uses the same "url;label" form as EntireItem, and text without a semicolon fails the
		 * same way.
		 */
		@Override
		public void process() {
			if (processed) return;
			processed = true;

			String[] e = data.split(";");
			url = e[0];
			label = e[1];
		}

		@Override
		public ContentType getContentType() {
			return ContentType.Madi;
		}

		@Override
		public String getLink() {
			return url;
		}
	}
}
