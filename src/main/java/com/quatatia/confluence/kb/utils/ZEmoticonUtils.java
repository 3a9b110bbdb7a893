/*
 * Maps Confluence emoticon CSS classes to bundled PNG images and returns them as base64 data URLs.
 * Results are cached per class in a lazily created singleton. getEmoticonImage checks the cache
 * first; otherwise it maps the class to a file name, reads that file from the classpath under
 * images/emoticons, and encodes it through AttachmentUtils. destroy clears the cache and drops the
 * instance, so the next getInstance builds a fresh one.
 */
package com.quatatia.confluence.kb.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ZEmoticonUtils {

	private Map<String, String> emoticonImages = new HashMap<>();		
	
	private static ZEmoticonUtils instance = null;

	private ZEmoticonUtils() {
		super();
	}
	
	public static ZEmoticonUtils getInstance() {
		if (instance == null) {
			instance = new ZEmoticonUtils();
		}
		
		return instance;
	}
	
	/**
	 * Returns null for any class not listed; a null class throws NullPointerException from the
	 * string switch.
	 */
	private String getEmoticonImageName(String emoticonClass) {
		String imageName = null;
		
		switch (emoticonClass) {
		case "emoticon-smile":
			imageName = "smile.png";
			break;
		case "emoticon-sad":
			imageName = "sad.png";
			break;
		case "emoticon-cheeky":
			imageName = "tongue.png";
			break;
		case "emoticon-heart":
			imageName = "heart.png";
			break;
		case "emoticon-broken-heart":
			imageName = "broken_heart.png";
			break;
		case "emoticon-laugh":
			imageName = "biggrin.png";
			break;
		case "emoticon-wink":
			imageName = "wink.png";
			break;
		case "emoticon-thumbs-up":
			imageName = "thumbs_up.png";
			break;
		case "emoticon-thumbs-down":
			imageName = "thumbs_down.png";
			break;
		case "emoticon-information":
			imageName = "information.png";
			break;
		case "emoticon-tick":
			imageName = "check.png";
			break;
		case "emoticon-cross":
			imageName = "error.png";
			break;
		case "emoticon-warning":
			imageName = "warning.png";
			break;
		case "emoticon-plus":
			imageName = "add.png";
			break;
		case "emoticon-minus":
			imageName = "forbidden.png";
			break;
		case "emoticon-question":
			imageName = "help_16.png";
			break;
		case "emoticon-light-on":
			imageName = "lightbulb_on.png";
			break;
		case "emoticon-light-off":
			imageName = "lightbulb.png";
			break;
		case "emoticon-yellow-star":
			imageName = "star_yellow.png";
			break;
		case "emoticon-red-star":
			imageName = "star_red.png";
			break;
		case "emoticon-green-star":
			imageName = "star_green.png";
			break;
		case "emoticon-blue-star":
			imageName = "star_blue.png";
			break;
		}
		
		return imageName;
	}
	
	/**
	 * Only successful loads are cached, so an unknown class returns null each time without a cache
	 * entry.
	 */
	public String getEmoticonImage(String emoticonClass) {
		if (emoticonImages.containsKey(emoticonClass)) {
				return emoticonImages.get(emoticonClass);
		}
		
		String imageName = getEmoticonImageName(emoticonClass);
		if (imageName != null) {
			try {
				InputStream is = getClass().getClassLoader().getResourceAsStream("images/emoticons/" + imageName);
				// A missing resource leaves is null; the encoder then throws, the exception is
				// caught below, and null is returned.
				String codifiedImage = AttachmentUtils.attachmentUrlBase64Code(is, "image/png");
				emoticonImages.put(emoticonClass, codifiedImage);
				is.close();
				return codifiedImage;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * After this runs, the map of this object is null, so a held reference must not be used again;
	 * callers must go back through getInstance.
	 */
	public void destroy() {
		emoticonImages.clear();
		emoticonImages = null;
		instance = null;
	}
}
