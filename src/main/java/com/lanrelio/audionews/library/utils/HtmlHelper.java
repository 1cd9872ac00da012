package com.lanrelio.audionews.library.utils;

import android.content.Context;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;

import com.lanrelio.audionews.library.AppPreferences;

import java.text.DateFormat;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a standalone XHTML page for a news item as one string.
 */
public class HtmlHelper {
	
	/**
	 * Get the HTML page for a news item.
	 * @param title Title.
	 * @param pubDate Publication date.
	 * @param strImgUrl Image URL.
	 * @param body Paragraphs.
	 * @param ctx Context.
	 * @return String of the HTML page data.
	 */
	public static String getHtmlPage(String title, long pubDate, String strImgUrl, Collection<String> body, Context ctx) {
		return HtmlHelper.getHtmlPage(title, pubDate, strImgUrl, body, new AppPreferences(ctx));
	}
	
	/**
	 * Get the HTML page for a news item.
	 * @param title Title.
	 * @param pubDate Publication date.
	 * @param strImgUrl Image URL.
	 * @param body Paragraphs.
	 * @param appPrefs AppPreferences.
	 * @return String of the HTML page data.
	 */
	public static String getHtmlPage(String title, long pubDate, String strImgUrl, Collection<String> body, AppPreferences appPrefs){
		return HtmlHelper.getHtmlPage(title, pubDate, strImgUrl, body, appPrefs.isNightModeSelected());
	}
	
	/**
	 * Get the HTML page for a news item.
	 * @param title Title.
	 * @param pubDate Publication date.
	 * @param strImgUrl Image URL.
	 * @param body Paragraphs.
	 * @param isNightMode boolean
	 * @return String of the HTML page data.
	 */
	public static String getHtmlPage(String title, long pubDate, String strImgUrl, Collection<String> body, boolean isNightMode) {
		String htmlData = "";
		htmlData = htmlData  +   "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
		htmlData = htmlData  +   "<html xmlns=\"http://www.w3.org/1999/xhtml\">";
		htmlData = htmlData  +   "<head>";
		CharSequence safeTitle;
		if(title!=null)
			safeTitle=title;
		else 
			safeTitle="";
		// htmlEncode escapes characters such as < and &, so the title cannot inject markup. A
		// null title becomes an empty one first.
		safeTitle = TextUtils.htmlEncode(safeTitle.toString());
		htmlData = htmlData  +   "<title>" + safeTitle +"</title>";
		htmlData = htmlData  +   "<meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\" />";
		htmlData = htmlData  +   "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, user-scalable=no\" />";
		htmlData = htmlData  +   "</head>";
		// Night mode only turns the text white. The background is left to whatever hosts the page.
		if(isNightMode)
			htmlData = htmlData  +   "<body style=\"color:#FFFFFF;\">";
		else
			htmlData = htmlData  +   "<body>";

		// The centered title line appears only when the converted title is non-empty.
		if(!StringUtils.isEmpty(safeTitle))
			htmlData = htmlData  +   "<p align=\"center\"><b>" + safeTitle +"</b></p>";
		// Zero or negative is treated as no date. Positive values are epoch milliseconds,
		// formatted in the device locale and time zone.
		if(pubDate>0)
			htmlData = htmlData  +   "<p align=\"center\">" + DateFormat.getDateTimeInstance().format(pubDate) + "</p>";		
		if(strImgUrl==null){
			// Without an image, four line breaks stand in for it.
			htmlData = htmlData  +   "<p><br/><br/><br/><br/></p>";
		}
		else{
			// The URL is entity-encoded so a quote in it cannot close the src attribute.
			htmlData = htmlData  +   "<p align=\"center\"><img src=\"" + TextUtils.htmlEncode(strImgUrl) + "\" style=\"max-width: 100%;\" alt=''/></p>";
		}
		// A null body gives a page with only the header parts. Each string becomes its own escaped
		// paragraph, in collection order.
		if(body!=null){
			for (String text : body) {
				htmlData = htmlData  +   "<p>"+ Html.toHtml(new SpannedString(text)) +"</p>";
			}
		}
		htmlData = htmlData  +   "</body>";
		htmlData = htmlData  +   "</html>";

		return htmlData;
	}
}
