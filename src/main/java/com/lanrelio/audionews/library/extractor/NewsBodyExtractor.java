/*
 * Picks an article's paragraphs from a list of text lines by length. Each line is measured against
 * the longest one; middling lines survive only when they and their immediate neighbours together
 * are long enough. For six languages, scanning stops once comment-section words pile up from the
 * longest line onward. extract is the only public entry, and the language tables reach it through
 * getCommentWords.
 */
package com.lanrelio.audionews.library.extractor;

import android.text.TextUtils;
import android.util.Log;

import com.lanrelio.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NewsBodyExtractor {

	private static final String TAG = "NewsBodyExtractor";
	
	/**
	 * With a longest line of 500 chars, lines of 400 or more are kept outright, lines under 100 (a
	 * quarter of this factor) are dropped, and those in between depend on their neighbours.
	 */
	private static final float AL_BODY_FACTOR = 0.8f;
	
	/**
	 * Total of comment-word hits, summed over lines from the longest one onward, that ends the
	 * scan.
	 */
	private static final int COMMENTS_DETECTION_FREQ = 3;
	
	private static final String[] EN_COMMENTS_WORDS = new String[] { 
		"comment", "posted", "vote" };
	
	/**
	 * Accented words are listed both plainly and HTML-encoded so they also match text that still
	 * carries entities.
	 */
	private static final String[] FR_COMMENTS_WORDS = new String[] {
		"commentair", "commenter", "recommander", 
		"r\u00e9action", TextUtils.htmlEncode("r\u00e9action"), 
		"r\u00e9pondre", TextUtils.htmlEncode("r\u00e9pondre"), 
		"r\u00e9pondre", TextUtils.htmlEncode("r\u00e9pondre"),
		"r\u00e9agi", TextUtils.htmlEncode("r\u00e9pondre") };

	private static final String[] DE_COMMENTS_WORDS = new String[] { 
		"komment", "lesermeinungen", "leserkomment",
		"antworten", "melden", "berichten" };
	
	private static final String[] IT_COMMENTS_WORDS = new String[] { 
		"comment", "rispondi" };
	
	private static final String[] ES_COMMENTS_WORDS = new String[] { 
		"comenta", "responde", "vota" };
	
	private static final String[] PT_COMMENTS_WORDS = new String[] { 
		"comentar", "coment\u00e1rio", TextUtils.htmlEncode("coment\u00e1rio"), 
		"coment\u00e1rios", TextUtils.htmlEncode("coment\u00e1rios"), 
		"votados", "vota\u00e7\u00e3o", TextUtils.htmlEncode("vota\u00e7\u00e3o"), 
		"votar" };
	
	private static String[] getCommentWords(String strLang) {
		return getCommentWords(Utils.getLocale(strLang));
	}

	/**
	 * Only the language code is compared, ignoring country and case; any other language or a null
	 * locale gives null, which turns comment detection off.
	 */
	private static String[] getCommentWords(Locale locale) {
		String[] commentsWords = null;
		
		if (locale != null) {
			String strLocaleLang = locale.getLanguage();
			
			if (strLocaleLang.equalsIgnoreCase("en")) {
				commentsWords = EN_COMMENTS_WORDS;
			} else if (strLocaleLang.equalsIgnoreCase("fr")) {
				commentsWords = FR_COMMENTS_WORDS;
			} else if (strLocaleLang.equalsIgnoreCase("de")) {
				commentsWords = DE_COMMENTS_WORDS;
			} else if (strLocaleLang.equalsIgnoreCase("it")) {
				commentsWords = IT_COMMENTS_WORDS;
			} else if (strLocaleLang.equalsIgnoreCase("es")) {
				commentsWords = ES_COMMENTS_WORDS;
			} else if (strLocaleLang.equalsIgnoreCase("pt")) {
				commentsWords = PT_COMMENTS_WORDS;
			}
		}
		return commentsWords;
	}

	public static List<String> extract(List<String> body, String strTitle,
			String ttsLang, boolean filterParagraph) {
		if (body.isEmpty()) {
			// The same list is returned, not a copy.
			return body;
		}
		
		List<String> newBody = new ArrayList<String>();
		
		Locale loc = null;
		String[] commentsWords = null;
		if (ttsLang != null) {
			loc = Utils.getLocale(ttsLang);
			commentsWords = getCommentWords(ttsLang);
		}
		
		int maxTextLength = 0;
		int j = 0;
		//Filter nodes without alphanumeric chars and obtain Max Nodes size
		for (ListIterator<String> listIter = body.listIterator(); listIter.hasNext();) {
			String text = listIter.next();
			text = StringUtils.trimToEmpty(text);
			if (StringUtils.isEmpty(text) 
					|| !Utils.hasAlphanumeric(text)
					|| Utils.isJSCode(text)) {
				if (!StringUtils.isEmpty(text)) {
					Log.d(TAG, "Node Discarded by invalid chars:" + text);
				}
				listIter.remove();
			} else {
				if (text.length() > maxTextLength) {
					maxTextLength = text.length();
				}
			}
		}
		
		int minLength;
		int acceptableLength = (int) (AL_BODY_FACTOR * maxTextLength);
		minLength = (int) (AL_BODY_FACTOR / 4f * maxTextLength);
		
		Log.d(TAG, "Max Text Length Found:" + maxTextLength + ", Nodes nr:" + body.size() + 
				",Acceptable Length:" + acceptableLength + ", Min Length:" + minLength);
		
		String prevText;
		//Apply algorithm 
		boolean maxTextNodeDetected = false;
		int nrOfCommentsNodes = 0;
		for (ListIterator<String> listIter = body.listIterator(); listIter.hasNext();) {
			String text = listIter.next();
			text = StringUtils.trimToEmpty(text);
			j++;
			
			// Comment counting begins at the first line as long as the longest one, that line
			// included.
			if (text.length() == maxTextLength) {
				maxTextNodeDetected = true;
			}
			
			if (loc != null && commentsWords != null && maxTextNodeDetected) {
				nrOfCommentsNodes += Utils.containsTextOccurrences(text.toLowerCase(loc), commentsWords);
				if (nrOfCommentsNodes >= COMMENTS_DETECTION_FREQ) {
					Log.d(TAG, "Comment section detect (Paragraph:" + text + ").\n All remaining noides will be removed!");
					// Breaking here drops this line and every later one.
					break;
				}
			}
			
			if (text.length() < minLength) {
				Log.d(TAG, "Node Discarded because do not reach minLength:" + text);
				continue;
			} else if (text.length() >= acceptableLength) {
				newBody.add(text);
				continue;
			} else {
				//Try to agg the nodes neighbors
				int accLength = text.length();
				// previousIndex() is this node's index, so the node before it is one less.
				if (listIter.previousIndex() > 0) {
					// Neighbour lengths use the untrimmed text; with an acceptable length of 400,
					// a 150-char line between lines of 120 and 140 sums to 410 and is kept.
					prevText = body.get(listIter.previousIndex() - 1);
					accLength += prevText.length();
				}
				if (listIter.hasNext()) {
					prevText = listIter.next();
					accLength += prevText.length();
					// Steps back so the outer loop still visits that next line.
					listIter.previous();
				}
				//If cumulated length was acceptable
				if (accLength >= acceptableLength) {
					newBody.add(text);
				} else {
					Log.d(TAG, "Node Discarded because do not reach acceptableLength:" + text);
				}
			}
		}
		
		//Comment section start detected
		if ((j + 1) < newBody.size()) {
			Log.d(TAG, (newBody.size() - j) + " comment nodes will be discarded!");
			newBody = newBody.subList(0, j + 1);
		}
		return newBody;
	}
}
