/*
 * Adjusts embedded images in a jsoup document in place. It moves center or right alignment from a
 * wrapper's class onto the nearest paragraph or heading above it, and turns the first child's
 * height attribute into an inline pixel height. Every emoticon also gets a fixed 16px size.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImgCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        assert document != null;
        Elements headers = document.getElementsByClass("confluence-embedded-file-wrapper");
        for(Element element : headers) {
        	 fixPosition(element);
             fixHeight(element);
        }
       
        Elements emoticons = document.getElementsByClass("emoticon");
        for(Element element : emoticons) {
            element.attr("style", "height:16px;width:16px;vertical-align: text-bottom;");
        }
        
        return document;
    }
    
    private void fixPosition(Element element) {

        Element parent = element.parent();
        changeParentPosition(parent, element, "image-center-wrapper", "text-align: center");
        changeParentPosition(parent, element, "image-right-wrapper", "text-align: right");
        
    }
    
    private void fixHeight(Element element) {
    	// Expects the wrapper to have at least one child element; a height of "200" becomes the
    	// style "height:200px", which replaces any existing style.
    	element = element.child(0);
	    if (element.hasAttr("height")) {
	    	String height = addPixels(element.attr("height"));
	    	element.attr("style", "height:"+height);
    	}
	}
    
    /**
     * Checks only the direct parent and at most two ancestors above it, because each step up
     * decrements flag and a match found when flag reaches 0 is ignored. For example, a wrapper
     * inside a span inside a p aligns the p.
     */
    private void changeParentPosition(Element parent, Element element, String classPosition, String textAlign) {
        int flag = 3;
    	String tag = parent.tagName();
    	
        while (flag > 0 && !tag.equals("p") && !tag.equals("h1") && !tag.equals("h2") && !tag.equals("h3") && !tag.equals("h4")) {
            parent = parent.parent();
            tag = parent.tagName();
            flag--;
        }

        if (flag > 0 && element.hasClass(classPosition) && (tag.equals("p") || tag.equals("h1") || tag.equals("h2") || tag.equals("h3") || tag.equals("h4"))) {
            fixPosition(parent, textAlign);
        }
    }

    private void fixPosition(Element element, String textAlign) {
        if (element.hasAttr("style")) {
            String style = element.attr("style");
            // Skipping a style that already has the rule avoids duplicates on repeated runs;
            // "color:red" becomes "color:red;text-align: center".
            if (!style.contains(textAlign))
                element.attr("style", style + ";" + textAlign);
        } else {
            element.attr("style", textAlign);
        }
    }
    
    private String addPixels(String height) {
    	if (!height.endsWith("px")) {
    		height = height + "px";
    	}
    	return height;
    }
}
